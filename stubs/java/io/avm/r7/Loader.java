/*
 * Stand-in for outside code that GameActivity.onCreate calls. Nothing in this project tells what
 * it does, so it only lets the call run.
 */
package io.avm.r7;

import android.content.Context;

public final class Loader {
	private Loader() {}

	public static void init(Context context) {}
}
