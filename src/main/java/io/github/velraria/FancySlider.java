/*
 * Draws a horizontal slider whose value lies in min..max as a filled track ending at a round
 * thumb, and reports changes through a Listener. Touch events go through moveTo, which maps the x
 * coordinate to a fraction of the track, snaps it to a multiple of step counted from min, redraws,
 * and calls onChange only when the value differs. onStop fires on release or cancel. onDraw and
 * moveTo compute the same track ends, so the drawn thumb matches the picked value.
 */
package io.github.velraria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

// horizontal slider: a filled rounded track and a thumb that snaps to multiples of step
final class FancySlider extends View {

	/**
	 * onChange runs once for each distinct snapped value during a drag; onStop runs at the end of
	 * the gesture with the value then held.
	 */
	interface Listener {
		void onChange(int value);

		void onStop(int value);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float density;
	private final int min;
	private final int max;
	private final int step;
	private int value;
	private Listener listener;

	FancySlider(Context context, int min, int max, int step) {
		super(context);

		this.min = min;
		this.max = max;
		this.step = step;

		// The slider starts at max until setValue is called.
		value = max;

		this.density = context.getResources().getDisplayMetrics().density;
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	int getValue() {
		return value;
	}

	void setValue(int value) {
		// Clamped into min..max but not snapped to step, so with step 5 a call with 33 keeps 33
		// until the next touch.
		this.value = Math.max(min, Math.min(max, value));

		invalidate();
	}

	@Override
	protected void onMeasure(int width, int height) {
		// Width prefers 200dp but follows the parent's measure spec; height is fixed at 40dp.
		setMeasuredDimension(
			resolveSize(Math.round(200 * density), width),
			Math.round(40 * density)
		);
	}

	private float radius() {
		return 11 * density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Both track ends are inset by the thumb radius plus 2dp so the thumb circle stays inside
		// the view at either extreme.
		float left = radius() + 2 * density;
		float right = getWidth() - left;

		float centre = getHeight() / 2f;

		float track = 3 * density;

		// Linear map from value to x: with left 26, right 226, min 0, max 100 and value 25, the
		// thumb sits at 76.
		float thumb = (right - left) * (value - min) / (max - min) + left;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF3A322A);

		rect.set(left, centre - track, right, centre + track);

		canvas.drawRoundRect(rect, track, track, paint);

		paint.setColor(0xFFE58A2E);

		// The second pass fills only from the left end up to the thumb.
		rect.set(left, centre - track, thumb, centre + track);

		canvas.drawRoundRect(rect, track, track, paint);

		paint.setColor(0xFFF2EDE6);

		canvas.drawCircle(thumb, centre, radius(), paint);

		paint.setColor(0xFFE58A2E);

		canvas.drawCircle(thumb, centre, radius() * 0.42f, paint);
	}

	private void moveTo(float x) {
		float left = radius() + 2 * density;
		float right = getWidth() - left;

		// Math.max(1, ...) keeps the divisor positive while the view has no width yet; clamping to
		// 0..1 pins touches beyond either end to min or max.
		float fraction = Math.max(0, Math.min(1,
			(x - left) / Math.max(1, right - left)
		));

		// Example with min 0, max 100, step 5 and fraction 0.33: 33 / 5 = 6.6 rounds to 7, giving
		// 35.
		int value = min + Math.round(fraction * (max - min) / step) * step;

		if (value != this.value) {
			this.value = value;

			invalidate();

			if (listener != null)
				listener.onChange(value);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a scrolling parent from taking over the drag, then falls through to
				// ACTION_MOVE so the press point also moves the thumb.
				getParent().requestDisallowInterceptTouchEvent(true);
			case MotionEvent.ACTION_MOVE:
				moveTo(event.getX());

				return true;

			case MotionEvent.ACTION_UP:
				// The release point is applied first so onStop receives the final snapped value.
				moveTo(event.getX());

				if (listener != null)
					listener.onStop(value);

				return true;

			case MotionEvent.ACTION_CANCEL:
				// A cancel does not read its coordinates; the last value is reported.
				if (listener != null)
					listener.onStop(value);

				return true;
		}

		return super.onTouchEvent(event);
	}
}
