package io.github.velraria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app's preferences, the engine's log, touches and views by their text. */
final class App {
	private App() {}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GameActivity.PREFS, Context.MODE_PRIVATE);
	}

	/** The engine stand-in's log lines, oldest first. */
	static List<String> engine() {
		List<String> lines = new ArrayList<>();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			lines.add(item.msg);

		return lines;
	}

	static String lastEngine(String prefix) {
		String last = null;

		for (String line : engine())
			if (line.startsWith(prefix))
				last = line;

		return last;
	}

	/** Runs the main looper until done holds, while the app's worker threads go on. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertTrue(done.getAsBoolean());
	}

	/** A touch with one pointer per x, y pair, pointer ids 0, 1, ... in order. */
	static boolean touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];

		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}

		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);

		return view.dispatchTouchEvent(event);
	}

	/** A tap: down and up at one point. */
	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** The first visible view under root whose text starts with text. */
	static TextView text(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;

		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
			return (TextView) root;

		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);

				if (found != null)
					return found;
			}

		return null;
	}

	/** The first view of the given type that follows the label among the label's siblings. */
	static <T extends View> T after(View root, String label, Class<T> type) {
		View view = text(root, label);
		ViewGroup parent = (ViewGroup) view.getParent();

		for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++)
			if (type.isInstance(parent.getChildAt(i)))
				return type.cast(parent.getChildAt(i));

		throw new AssertionError("nothing after " + label);
	}

	/** Taps the segment at index of a segmented control. */
	static void select(Segmented segmented, int index, int of) {
		tap(segmented, (index + 0.5f) * segmented.getWidth() / of, segmented.getHeight() / 2f);
	}

	static GameActivity game() {
		return Robolectric.setupActivity(GameActivity.class);
	}

	/** SDL's layout, the content view, that GameActivity adds its views to. */
	static ViewGroup layout(GameActivity game) {
		return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The overlay that GameActivity lays over SDL's layout. */
	static TouchControls controls(GameActivity game) {
		ViewGroup layout = layout(game);

		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof TouchControls)
				return (TouchControls) layout.getChildAt(i);

		throw new AssertionError("no overlay");
	}

	/** Presses the overlay's settings button and gives the panel it opens, or null. */
	static View panel(TouchControls controls) {
		float u = controls.getHeight() / 100f;

		ShadowDialog.reset();
		tap(controls, 9 * u, 8 * u);
		shadowOf(Looper.getMainLooper()).idle();

		return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** A canvas that writes down the shapes and texts drawn on it, with their colour's alpha. */
	static final class Recorder extends Canvas {
		final List<String> drawn = new ArrayList<>();

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			drawn.add("circle " + (paint.getColor() >>> 24));
		}

		@Override
		public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
			drawn.add("box " + (paint.getColor() >>> 24));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			drawn.add(text);
		}
	}

	static List<String> drawn(View view) {
		Recorder recorder = new Recorder();

		view.draw(recorder);

		return recorder.drawn;
	}
}
