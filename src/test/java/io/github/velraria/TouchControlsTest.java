package io.github.velraria;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_UP;
import static io.github.velraria.App.after;
import static io.github.velraria.App.controls;
import static io.github.velraria.App.drawn;
import static io.github.velraria.App.game;
import static io.github.velraria.App.lastEngine;
import static io.github.velraria.App.panel;
import static io.github.velraria.App.prefs;
import static io.github.velraria.App.select;
import static io.github.velraria.App.tap;
import static io.github.velraria.App.text;
import static io.github.velraria.App.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
	private static final String IDLE = "pad 0 0 0 0 0 0 0 0 0 0 0 0 0";

	private TouchControls controls;
	private float w, u;

	private TouchControls start() {
		controls = controls(game());
		w = controls.getWidth();
		u = controls.getHeight() / 100f;
		return controls;
	}

	/** Puts one more finger down for each x, y pair, keeping the earlier ones down. */
	private void press(float... xy) {
		for (int n = 1; n <= xy.length / 2; n++)
			touch(controls, n == 1 ? ACTION_DOWN : ACTION_POINTER_DOWN | (n - 1) << ACTION_POINTER_INDEX_SHIFT,
				Arrays.copyOf(xy, 2 * n));
	}

	/** The toolbar of the layout editor: 0 is -, 1 is +, 2 Reset, 3 Cancel, 4 Done. */
	private void toolbar(int button) {
		float[] centres = {5, 17, 33, 53, 73};

		tap(controls, (w - 82 * u) / 2 + centres[button] * u, 7.5f * u);
	}

	/** Starts the layout editor from the settings panel, which closes. */
	private void edit() {
		text(panel(controls), "Edit layout").performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void buttonsSendTheirBitsAndAnalogSlotsAndTheSticksTheirAxes() {
		start();

		// attack B, use X, hud Y, sniff LT and white, select, start, camera: 32 | 16 | 128
		press(w - 10 * u, 70 * u, w - 38 * u, 70 * u, w - 24 * u, 55 * u, w - 14 * u, 23 * u, w - 28 * u, 8 * u,
			w - 14 * u, 8 * u, w - 76 * u, 91 * u);
		assertEquals("pad 176 0 255 255 255 0 255 255 0 0 0 0 0", lastEngine("pad"));

		touch(controls, ACTION_CANCEL, 0, 0);
		assertEquals(IDLE, lastEngine("pad"));

		// jump A, sprint RT and black, and a stick on each half
		press(w - 24 * u, 85 * u, w - 58 * u, 78 * u, 30 * u, 60 * u, w / 2 + 20 * u, 40 * u);
		assertEquals("pad 0 255 0 0 0 255 0 0 255 0 0 0 0", lastEngine("pad"));

		touch(controls, ACTION_MOVE, w - 24 * u, 85 * u, w - 58 * u, 78 * u, 62 * u, 60 * u, w / 2 + 20 * u, 48 * u);
		assertEquals("pad 0 255 0 0 0 255 0 0 255 32767 0 0 -16384", lastEngine("pad"));
	}

	@Test
	public void aSwipeMovesFromOneButtonToTheNext() {
		start();

		touch(controls, ACTION_DOWN, w - 24 * u, 85 * u);
		touch(controls, ACTION_MOVE, w - 10 * u, 70 * u);
		assertEquals("pad 0 0 255 0 0 0 0 0 0 0 0 0 0", lastEngine("pad"));

		touch(controls, ACTION_UP, w - 10 * u, 70 * u);
		assertEquals(IDLE, lastEngine("pad"));
	}

	@Test
	public void withAGamepadOnlyTheSettingsButtonIsDrawnAndTakesTouchesUntilForced() {
		InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);

		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(7).setName("pad")
			.setSources(InputDevice.SOURCE_GAMEPAD).build());
		start();

		assertEquals(List.of("box 85", "box 170"), drawn(controls));
		assertFalse(touch(controls, ACTION_DOWN, w - 24 * u, 85 * u));
		assertEquals(IDLE, lastEngine("pad"));

		View panel = panel(controls);

		select(after(panel, "Force on-screen controls", Segmented.class), 1, 2);
		assertTrue(prefs().getBoolean(GameActivity.FORCE_TOUCH, false));
		assertTrue(touch(controls, ACTION_DOWN, w - 24 * u, 85 * u));
		assertEquals("pad 0 255 0 0 0 0 0 0 0 0 0 0 0", lastEngine("pad"));
	}

	@Test
	public void hiddenControlsTakeNoPressesButKeepTheSettingsButton() {
		start();
		select(after(panel(controls), "Show the buttons", Segmented.class), 1, 2);

		assertFalse(prefs().getBoolean(GameActivity.CONTROLS_SHOWN, true));
		assertEquals(List.of("box 85", "box 170"), drawn(controls));

		touch(controls, ACTION_DOWN, w - 24 * u, 85 * u);
		assertEquals(IDLE, lastEngine("pad"));
		assertNotNull(panel(controls));
	}

	@Test
	public void editorMovesAndResizesAButtonAndDoneSavesTheLayoutForTheNextStart() {
		start();
		edit();

		touch(controls, ACTION_DOWN, w - 24 * u, 85 * u);
		touch(controls, ACTION_MOVE, w - 24 * u - 150, 85 * u - 100);
		touch(controls, ACTION_UP, w - 24 * u - 150, 85 * u - 100);
		toolbar(1);
		toolbar(4);

		assertEquals((w - 24 * u - 150) / w, prefs().getFloat("layout_jump_x", -1), 1e-4);
		assertEquals((85 * u - 100) / (100 * u), prefs().getFloat("layout_jump_y", -1), 1e-4);
		assertEquals(1.1f, prefs().getFloat("layout_jump_s", -1), 1e-4);

		start();
		touch(controls, ACTION_DOWN, w - 24 * u - 150, 85 * u - 100);
		assertEquals("pad 0 255 0 0 0 0 0 0 0 0 0 0 0", lastEngine("pad"));
	}

	@Test
	public void editorKeepsButtonsOnScreenAndScalesThemFromHalfToTwoPointTwo() {
		start();
		edit();

		// attack, 8u round, dragged past the right edge, stops there
		touch(controls, ACTION_DOWN, w - 10 * u, 70 * u);
		touch(controls, ACTION_MOVE, w + 100, 70 * u);
		touch(controls, ACTION_UP, w + 100, 70 * u);

		// a pinch on jump spreads far beyond the largest size
		press(w - 24 * u, 85 * u, w - 24 * u - 10, 85 * u);
		touch(controls, ACTION_MOVE, w - 24 * u, 85 * u, w - 24 * u - 300, 85 * u);
		touch(controls, ACTION_UP, w - 24 * u, 85 * u);
		toolbar(4);

		assertEquals((w - 8 * u) / w, prefs().getFloat("layout_attack_x", -1), 1e-4);
		assertEquals(2.2f, prefs().getFloat("layout_jump_s", -1), 1e-4);

		edit();
		tap(controls, w * prefs().getFloat("layout_jump_x", -1), 100 * u * prefs().getFloat("layout_jump_y", -1));
		for (int i = 0; i < 20; i++)
			toolbar(0);
		toolbar(4);

		assertEquals(0.5f, prefs().getFloat("layout_jump_s", -1), 1e-4);
	}

	@Test
	public void arrowsMoveAsOneCancelKeepsTheLayoutAndResetPutsTheDefaultsBack() {
		prefs().edit().putBoolean(GameActivity.DPAD_SHOWN, true).commit();
		start();
		edit();

		touch(controls, ACTION_DOWN, 19 * u, 27.5f * u);
		touch(controls, ACTION_MOVE, 19 * u + 20, 27.5f * u + 10);
		touch(controls, ACTION_UP, 19 * u + 20, 27.5f * u + 10);
		toolbar(4);

		assertEquals((29.5f * u + 20) / w, prefs().getFloat("layout_right_x", -1), 1e-4);
		assertEquals((38 * u + 10) / (100 * u), prefs().getFloat("layout_right_y", -1), 1e-4);

		edit();
		touch(controls, ACTION_DOWN, 29.5f * u + 20, 38 * u + 10);
		touch(controls, ACTION_MOVE, 29.5f * u + 60, 38 * u + 10);
		touch(controls, ACTION_UP, 29.5f * u + 60, 38 * u + 10);
		toolbar(3);

		assertEquals((29.5f * u + 20) / w, prefs().getFloat("layout_right_x", -1), 1e-4);

		edit();
		toolbar(2);
		toolbar(4);

		assertEquals(19 * u / w, prefs().getFloat("layout_up_x", -1), 1e-4);
		touch(controls, ACTION_DOWN, 19 * u, 27.5f * u);
		assertEquals("pad 1 0 0 0 0 0 0 0 0 0 0 0 0", lastEngine("pad"));
	}
}
