/*
 * Stand-in for outside code that GameActivity.onCreate calls first. Nothing in this project tells
 * what it does, so it only lets the call run.
 */
package com.android.support;

import android.content.Context;

public final class Main {
	private Main() {}

	public static void Start(Context context) {}
}
