/*
 * Each test opens the game screen, presses the overlay's settings button and works the dialog that
 * opens. A label is found by its leading text, and the slider, segmented control or note that
 * belongs to it is the next sibling of that type. Segments are tapped at their centres. Results
 * are checked in the preferences, the engine log, the overlay's recorded drawing, toasts and
 * started intents. The overlay that open() finds is kept in a field, so a test can reopen the
 * panel or draw the overlay later.
 */
package io.github.velraria;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static io.github.velraria.App.after;
import static io.github.velraria.App.controls;
import static io.github.velraria.App.drawn;
import static io.github.velraria.App.game;
import static io.github.velraria.App.lastEngine;
import static io.github.velraria.App.panel;
import static io.github.velraria.App.prefs;
import static io.github.velraria.App.select;
import static io.github.velraria.App.text;
import static io.github.velraria.App.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
	/**
	 * The accent colour, fully opaque. highlighted compares a chip's background fill with it
	 * exactly, so any other shade or alpha counts as not chosen.
	 */
	private static final int ACCENT = 0xFFE58A2E;

	private TouchControls controls;

	private View open() {
		controls = controls(game());
		return panel(controls);
	}

	/** Drags a slider of min..max from its start to value and, if release, lets go there; gives x. */
	private static float drag(FancySlider slider, int min, int max, int value, boolean release) {
		// The value maps linearly onto the width less 13 px at each end. For 25..100 and value 50
		// that gives 13 + (width − 26) / 3. The press starts at x = 13, the minimum's end, and
		// then moves to x.
		float x = 13 + (slider.getWidth() - 26f) * (value - min) / (max - min), y = slider.getHeight() / 2f;

		touch(slider, ACTION_DOWN, 13, y);
		touch(slider, ACTION_MOVE, x, y);
		// Without a release the finger stays down. A test can then look at the panel mid-drag and
		// lift the finger later at the returned x.
		if (release)
			touch(slider, ACTION_UP, x, y);

		return x;
	}

	private static boolean highlighted(TextView chip) {
		return ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor() == ACCENT;
	}

	private static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void resolutionShowsItsSizeAndChipWhileDraggingAndIsSavedAndSentWhenTheDragStops() {
		View panel = open();
		FancySlider slider = after(panel, "Resolution", FancySlider.class);

		// At 100% the heading shows 470 x 320. At 50% each side halves to 235 x 160, and the
		// heading follows the drag before anything is saved.
		assertEquals("Resolution   100%   470 x 320", text(panel, "Resolution").getText().toString());
		assertTrue(highlighted(text(panel, "100%")));

		float x = drag(slider, 25, 100, 50, false);
		assertEquals("Resolution   50%   235 x 160", text(panel, "Resolution").getText().toString());
		assertTrue(highlighted(text(panel, "50%")));
		assertFalse(highlighted(text(panel, "100%")));
		// While the finger is down nothing is stored and the engine still has 100. Only the
		// release at the same x saves 50 and sends it.
		assertFalse(prefs().contains(GameActivity.RESOLUTION));
		assertEquals("resolution 100", lastEngine("resolution"));

		touch(slider, ACTION_UP, x, slider.getHeight() / 2f);
		assertEquals(50, prefs().getInt(GameActivity.RESOLUTION, 0));
		assertEquals("resolution 50", lastEngine("resolution"));

		// A chip moves the slider too, and it saves and sends at once, with no drag.
		text(panel, "75%").performClick();
		assertEquals(75, slider.getValue());
		assertEquals(75, prefs().getInt(GameActivity.RESOLUTION, 0));
		assertEquals("resolution 75", lastEngine("resolution"));
		assertTrue(highlighted(text(panel, "75%")));
	}

	@Test
	public void frameLimitChipsAndSliderSaveAndSendEachStep() {
		View panel = open();

		text(panel, "30").performClick();
		assertEquals(30, prefs().getInt(GameActivity.FPS_LIMIT, 0));
		assertEquals("frame_limit 30", lastEngine("frame_limit"));
		assertEquals("Frame rate limit   30 FPS", text(panel, "Frame rate limit").getText().toString());

		// Unlike resolution, the frame limit is saved and sent during the move itself, and no
		// release is made here.
		drag(after(panel, "Frame rate limit", FancySlider.class), 25, 144, 144, false);
		assertEquals(144, prefs().getInt(GameActivity.FPS_LIMIT, 0));
		assertEquals("frame_limit 144", lastEngine("frame_limit"));
	}

	@Test
	public void rendererChoiceIsSavedClearsTheMarkerAndAsksForARestartUnlessItIsTheRunningOne() throws Exception {
		File marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), GameActivity.RENDERER_MARKER);
		View panel = open();
		TextView restart = after(panel, "Running on Vulkan.", TextView.class);

		// The marker is created after the panel opens, so the test can see the renderer choice
		// delete it.
		Files.write(marker.toPath(), new byte[1]);
		assertFalse(shown(restart));

		// Segment 2 of 3, tapped at 2.5/3 of the width, saves RENDERER_GLES and shows the restart
		// note. Segment 0 hides the note again.
		select(after(panel, "Renderer", Segmented.class), 2, 3);
		assertEquals(GameActivity.RENDERER_GLES, prefs().getInt(GameActivity.RENDERER, -1));
		assertFalse(marker.exists());
		assertTrue(shown(restart));

		select(after(panel, "Renderer", Segmented.class), 0, 3);
		assertFalse(shown(restart));
	}

	@Test
	public void pictureShapeIsSavedAndSentWithARestartNote() {
		View panel = open();
		Segmented shape = after(panel, "Picture shape", Segmented.class);
		TextView restart = after(panel, "Fill widens", TextView.class);

		// Segment 1 of 3 saves DISPLAY_16_9 and logs display_mode 1 at once, along with the note.
		// Segment 0 hides the note.
		select(shape, 1, 3);
		assertEquals(GameActivity.DISPLAY_16_9, prefs().getInt(GameActivity.DISPLAY_MODE, -1));
		assertEquals("display_mode 1", lastEngine("display_mode"));
		assertTrue(shown(restart));

		select(shape, 0, 3);
		assertFalse(shown(restart));
	}

	@Test
	public void voicesAreOfferedOnlyWhenRussianIsInstalled() throws Exception {
		// With no lang/ru folder under the game directory there is no "Voices" label at all. After
		// the folder is made, a fresh open() builds a new activity and panel that offer the
		// choice.
		assertNull(text(open(), "Voices"));

		new File(Languages.gameDir(RuntimeEnvironment.getApplication()), "lang/ru").mkdirs();

		View panel = open();

		select(after(panel, "Voices and cutscenes", Segmented.class), 1, 2);
		assertEquals(Languages.RUSSIAN, Languages.chosen(RuntimeEnvironment.getApplication()));
		assertTrue(shown(after(panel, "The menus and subtitles stay English.", TextView.class)));
	}

	@Test
	public void controlSettingsAreSavedAndAppliedToTheOverlayAtOnce() {
		View panel = open();
		// Positions below are in hundredths of the overlay's height, u, and w is its width.
		float w = controls.getWidth(), u = controls.getHeight() / 100f;

		drag(after(panel, "Button opacity", FancySlider.class), 25, 100, 50, true);
		assertEquals(50, prefs().getInt(GameActivity.CONTROLS_ALPHA, 0));
		// The recorder writes each circle with its paint's alpha, so this shows the new opacity
		// reached the overlay's drawing at once.
		assertTrue(drawn(controls).contains("circle 43"));

		select(after(panel, "Button style", Segmented.class), 1, 2);
		assertEquals(1, prefs().getInt(GameActivity.CONTROLS_LAYOUT, 0));
		assertTrue(drawn(controls).containsAll(List.of("A", "B", "X", "Y", "LT", "RT")));

		select(after(panel, "D-pad arrows", Segmented.class), 0, 2);
		assertTrue(prefs().getBoolean(GameActivity.DPAD_SHOWN, false));
		// With the arrows shown, a press in the D-pad area reaches the engine as a pad line. It is
		// lifted so it does not stay held during later touches.
		touch(controls, ACTION_DOWN, 19 * u, 27.5f * u);
		assertEquals("pad 1 0 0 0 0 0 0 0 0 0 0 0 0", lastEngine("pad"));
		touch(controls, ACTION_UP, 19 * u, 27.5f * u);

		// a finger on the right half holds the camera stick, drawn only once it is shown
		touch(controls, ACTION_DOWN, w / 2 + 20 * u, 40 * u);
		// The held stick is not drawn while it is hidden. Once it is shown, exactly one circle
		// with that alpha appears.
		assertFalse(drawn(controls).contains("circle 34"));
		select(after(panel, "Camera stick", Segmented.class), 0, 2);
		assertTrue(prefs().getBoolean(GameActivity.CAMERA_STICK_SHOWN, false));
		assertEquals(1, Collections.frequency(drawn(controls), "circle 34"));
	}

	@Test
	public void resetToDefaultForgetsTheLayoutAndSaysSo() {
		// Two layout keys are stored first, so the reset has something to remove.
		prefs().edit().putFloat("layout_jump_x", 0.5f).putFloat("layout_jump_s", 2f).commit();

		text(open(), "Reset to default").performClick();
		assertFalse(prefs().contains("layout_jump_x"));
		assertFalse(prefs().contains("layout_jump_s"));
		assertEquals("The buttons are back in their default places", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void panelShowsTheVersionOpensItsLinksAndCloses() {
		View panel = open();
		Dialog dialog = ShadowDialog.getLatestDialog();

		assertEquals("Version 1.0", text(panel, "Version").getText().toString());

		((View) text(panel, "Telegram group").getParent()).performClick();
		// The click goes to the row that holds the label, and the resulting ACTION_VIEW intent is
		// recorded on the application with SettingsPanel.TELEGRAM as its data.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(SettingsPanel.TELEGRAM), view.getData());

		// checkActivities(true) makes Robolectric refuse intents that no activity resolves. The
		// Source code link therefore fails, and the app shows its toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		((View) text(panel, "Source code").getParent()).performClick();
		assertEquals("No app can open " + SettingsPanel.SOURCE, ShadowToast.getTextOfLatestToast());

		// the close button heads the right column
		ScrollView right = (ScrollView) ((ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content))
			.getChildAt(0)).getChildAt(0)).getChildAt(1);
		((ViewGroup) ((ViewGroup) right.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		// The path from the content view to the close button follows the panel's nesting exactly,
		// so a change to that nesting breaks the lookup.
		assertFalse(dialog.isShowing());

		// Reopening gives a new latest dialog, and a click on the outermost view in its content
		// closes it as well.
		panel(controls);
		dialog = ShadowDialog.getLatestDialog();
		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
	}
}
