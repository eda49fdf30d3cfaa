/*
 * Hosts the game in an SDLActivity and passes saved settings from the "ratatouille" preferences to
 * native code at startup. It also overlays touch controls and an optional fps label. The static
 * helpers read preferences with defaults and clamping, so every caller gets the same values, and
 * the started* fields record what onCreate applied. The fps label is refreshed by a self-reposting
 * Handler chain that ends once the label is hidden. The pause and resume hooks tell native code
 * when the game goes to the background.
 */
package io.github.velraria;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.support.Main;

import io.avm.r7.Loader;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
	static final String PREFS = "ratatouille";
	static final String RESOLUTION = "resolution";
	static final String FILL = "fill";
	static final String FPS_COUNTER = "fps_counter";
	static final String CONTROLS_SHOWN = "controls_shown";
	static final String DPAD_SHOWN = "dpad_shown";
	static final String CAMERA_STICK_SHOWN = "camera_stick_shown";
	static final String CONTROLS_LAYOUT = "controls_layout";
	static final String CONTROLS_ALPHA = "controls_alpha";
	static final String FORCE_TOUCH = "force_touch";
	static final String DISPLAY_MODE = "display_mode";

	/**
	 * Values stored under DISPLAY_MODE.
	 */
	static final int DISPLAY_FILL = 0;
	static final int DISPLAY_16_9 = 1;
	static final int DISPLAY_4_3 = 2;
	static final String FPS_LIMIT = "fps_limit";
	static final int FPS_MIN = 25;
	static final int FPS_MAX = 144;

	static final String RENDERER = "renderer";
	static final int RENDERER_AUTO = 0, RENDERER_VULKAN = 1, RENDERER_GLES = 2;
	static final String RENDERER_MARKER = "renderer_check";

	/**
	 * Hold what onCreate applied in this process; they keep these defaults until onCreate runs.
	 */
	static int startedDisplayMode = DISPLAY_FILL, startedRenderer = RENDERER_AUTO;
	static String startedLanguage = Languages.ENGLISH;

	static int displayMode(SharedPreferences prefs) {
		// Without a DISPLAY_MODE entry, the boolean FILL key decides: true or absent gives
		// DISPLAY_FILL, false gives DISPLAY_16_9, and DISPLAY_4_3 is never chosen this way.
		return prefs.getInt(DISPLAY_MODE, prefs.getBoolean(FILL, true) ? DISPLAY_FILL : DISPLAY_16_9);
	}

	static int renderer(SharedPreferences prefs) {
		// Clamps the stored value into 0..2, so a stored 5 becomes RENDERER_GLES and -1 becomes
		// RENDERER_AUTO.
		return Math.max(RENDERER_AUTO, Math.min(RENDERER_GLES, prefs.getInt(RENDERER, RENDERER_AUTO)));
	}

	static void clearRendererCheck(Context context) {
		// Deletes the marker file whose path onCreate passes to nativeSetRenderer; the result of
		// delete is ignored, so a missing file is not an error.
		new File(context.getFilesDir(), RENDERER_MARKER).delete();
	}

	static int frameLimit(SharedPreferences prefs) {
		// A missing key gives 144; a stored 10 becomes 25 and a stored 200 becomes 144.
		return Math.max(FPS_MIN, Math.min(FPS_MAX, prefs.getInt(FPS_LIMIT, FPS_MAX)));
	}

	static native void nativeSetDisplayMode(int mode);

	static native void nativeSetRenderer(int renderer, String marker);

	static native int nativeGetActiveRenderer();

	static native void nativeSetFrameLimit(int limit);

	static native float nativeGetFps();

	// fps label, refreshed every 500 ms on the UI thread while visible
	private TextView fpsView;
	private final android.os.Handler fpsHandler = new android.os.Handler(android.os.Looper.getMainLooper());
	/**
	 * Each run reposts itself 500 ms later. Once the label is gone or hidden it returns without
	 * reposting, which ends the chain. An UnsatisfiedLinkError only skips the text update, so the
	 * chain keeps going.
	 */
	private final Runnable fpsTick = new Runnable() {
		public void run() {
			if (fpsView == null || fpsView.getVisibility() != android.view.View.VISIBLE)
				return;

			try {
				fpsView.setText(Math.round(nativeGetFps()) + " FPS");
			} catch (UnsatisfiedLinkError ignored) {}

			fpsHandler.postDelayed(this, 500);
		}
	};

	static native void nativeSetBackground(boolean background);

	static native void nativeSetResolution(int percent);

	/**
	 * Removes any pending tick first, so repeated calls never start parallel chains; running the
	 * tick directly shows the label text at once.
	 */
	void applyFpsCounter() {
		if (fpsView == null)
			return;

		boolean on = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(FPS_COUNTER, false);

		fpsHandler.removeCallbacks(fpsTick);

		fpsView.setVisibility(on ? android.view.View.VISIBLE : android.view.View.GONE);

		if (on)
			fpsTick.run();
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		Main.Start(this);
		Loader.init(this);

		// let content reach into notch/cutout so the game fills the full screen
		if (android.os.Build.VERSION.SDK_INT >= 28) {
			android.view.WindowManager.LayoutParams attributes = getWindow().getAttributes();

			// API 30 and above use ALWAYS; API 28 and 29 use SHORT_EDGES.
			attributes.layoutInDisplayCutoutMode = android.os.Build.VERSION.SDK_INT >= 30
				? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
				: android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

			getWindow().setAttributes(attributes);
		}

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

		// The resolution percent defaults to 100 and, unlike the other settings here, is passed on
		// without clamping.
		nativeSetResolution(prefs.getInt(RESOLUTION, 100));

		// These native setters run after super.onCreate, which is where SDLActivity loads the
		// native libraries.
		startedDisplayMode = displayMode(prefs);
		startedLanguage = Languages.current(this);
		nativeSetDisplayMode(startedDisplayMode);
		nativeSetFrameLimit(frameLimit(prefs));

		startedRenderer = renderer(prefs);
		// Native code gets the absolute path of the same marker file that clearRendererCheck
		// deletes.
		nativeSetRenderer(startedRenderer, new File(getFilesDir(), RENDERER_MARKER).getAbsolutePath());

		// Touch controls fill SDL's layout on top of the game surface.
		mLayout.addView(new TouchControls(this), new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		));

		// floating fps chip pinned top-center, above the game and controls
		fpsView = new TextView(this);

		fpsView.setTextColor(0xFFFFFFFF);
		fpsView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
		fpsView.getPaint().setFakeBoldText(true);
		fpsView.setShadowLayer(3, 0, 1, 0xFF000000);
		fpsView.setBackgroundColor(0x66000000);

		// 4dp converted to pixels; the horizontal padding is twice this.
		int pad = Math.round(4 * getResources().getDisplayMetrics().density);

		fpsView.setPadding(pad * 2, pad, pad * 2, pad);

		// Neither clickable nor focusable, so the label takes no focus and does not consume
		// touches meant for the controls beneath.
		fpsView.setClickable(false);
		fpsView.setFocusable(false);

		RelativeLayout.LayoutParams fps = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);

		fps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		fps.addRule(RelativeLayout.CENTER_HORIZONTAL);
		fps.topMargin = pad;

		mLayout.addView(fpsView, fps);

		// Must follow the fpsView assignment, because applyFpsCounter returns early while fpsView
		// is null.
		applyFpsCounter();
	}

	@Override
	protected void onPause() {
		try {
			// UnsatisfiedLinkError is ignored, so a native library that is not loaded does not
			// break pausing; native code is told before super.onPause runs.
			nativeSetBackground(true);
		} catch (UnsatisfiedLinkError ignored) {}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Ends the fps refresh chain, which would otherwise keep reposting and hold this activity.
		fpsHandler.removeCallbacks(fpsTick);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Native code is told after super.onResume, mirroring the order in onPause.
			nativeSetBackground(false);
		} catch (UnsatisfiedLinkError ignored) {}
	}
}
