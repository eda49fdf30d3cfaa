/*
 * Each test starts GameActivity under Robolectric and reads back what it did from the shared
 * preferences, the "engine" log lines that App collects, and the views it adds to SDL's layout.
 * Settings are written to the preferences before the activity starts, because they are read at
 * start.
 */
package io.github.velraria;

import static io.github.velraria.App.after;
import static io.github.velraria.App.engine;
import static io.github.velraria.App.layout;
import static io.github.velraria.App.lastEngine;
import static io.github.velraria.App.panel;
import static io.github.velraria.App.prefs;
import static io.github.velraria.App.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void startHandsTheSavedSettingsToTheEngineAndAddsTheOverlayAndFpsChip() {
		prefs().edit().putInt(GameActivity.RESOLUTION, 75).putInt(GameActivity.DISPLAY_MODE, GameActivity.DISPLAY_4_3)
			.putInt(GameActivity.FPS_LIMIT, 60).putInt(GameActivity.RENDERER, GameActivity.RENDERER_GLES).commit();

		GameActivity activity = App.game();
		String marker = new File(activity.getFilesDir(), GameActivity.RENDERER_MARKER).getAbsolutePath();

		// The first four engine lines are the saved settings in this order. DISPLAY_4_3 is logged
		// as 2, and RENDERER_GLES is logged as 2 followed by the marker's absolute path under the
		// files directory.
		assertEquals(List.of("resolution 75", "display_mode 2", "frame_limit 60", "renderer 2 " + marker),
			engine().subList(0, 4));

		ViewGroup layout = layout(activity);

		// The children come in this order: the surface, then the overlay, then the FPS chip, which
		// stays gone because FPS_COUNTER was never set.
		assertTrue(layout.getChildAt(0) instanceof SurfaceView);
		assertTrue(layout.getChildAt(1) instanceof TouchControls);
		assertTrue(layout.getChildAt(2) instanceof TextView);
		assertEquals(View.GONE, layout.getChildAt(2).getVisibility());
	}

	@Test
	public void pauseAndResumeTellTheEngine() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

		controller.pause();
		// lastEngine keeps the newest line with the prefix, so each assertion sees only what the
		// step just before it sent.
		assertEquals("background true", lastEngine("background"));

		controller.resume();
		assertEquals("background false", lastEngine("background"));
	}

	@Test
	public void fpsChipShowsTheEnginesFpsEvery500msAndStopsOnceHidden() {
		prefs().edit().putBoolean(GameActivity.FPS_COUNTER, true).putInt(GameActivity.FPS_LIMIT, 60).commit();

		GameActivity activity = App.game();
		TextView chip = (TextView) layout(activity).getChildAt(2);

		assertEquals(View.VISIBLE, chip.getVisibility());
		assertEquals("60 FPS", chip.getText().toString());

		GameActivity.nativeSetFrameLimit(90);
		// Half a second of main-looper time is one refresh of the chip, which then shows 90 after
		// the limit call.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("90 FPS", chip.getText().toString());

		select(after(panel(App.controls(activity)), "Frame rate counter", Segmented.class), 1, 2);
		assertEquals(View.GONE, chip.getVisibility());

		// Once the chip is hidden, a new limit and a whole second of looper time leave its text at
		// 90, so the refreshing has stopped.
		GameActivity.nativeSetFrameLimit(30);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("90 FPS", chip.getText().toString());
	}
}
