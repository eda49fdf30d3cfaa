/*
 * Stand-in for SDL's Java glue, which this project does not hold. Like SDL, onCreate loads the
 * game's native library "main" (here stubs/native/main.c) and makes mLayout, a RelativeLayout
 * holding the surface the engine draws on, the content view. It runs no game loop.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
	protected RelativeLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.loadLibrary("main");

		mLayout = new RelativeLayout(this);
		mLayout.addView(new SurfaceView(this), new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		));

		setContentView(mLayout);
	}
}
