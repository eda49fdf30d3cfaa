/*
 * Draws a pill-shaped row of equal-width labelled cells with the selected cell highlighted, and
 * changes the selection when a touch is released. A touch down is claimed so that the release
 * arrives. On release, the x position is mapped to a cell index, the view redraws, and the
 * Listener is notified only if the index changed. setSelected changes the selection without
 * calling the listener.
 */
package io.github.velraria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

// rounded segmented control; the selection changes when a touch is released
final class Segmented extends View {
	interface Listener {
		void onSelect(int index);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final String[] labels;
	private final float density;
	private int selected;
	private Listener listener;

	Segmented(Context context, String... labels) {
		super(context);

		this.labels = labels;
		this.density = context.getResources().getDisplayMetrics().density;

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		paint.setTextSize(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()
		));
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	int getSelected() {
		return selected;
	}

	void setSelected(int index) {
		// With 3 labels, 7 becomes 2 and -1 becomes 0.
		this.selected = Math.max(0, Math.min(labels.length - 1, index));

		invalidate();
	}

	@Override
	protected void onMeasure(int width, int height) {
		// Width prefers 110dp per label; height is fixed at 40dp.
		setMeasuredDimension(
			resolveSize(Math.round(110 * density * labels.length), width),
			Math.round(40 * density)
		);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();

		float width = getWidth();

		float cell = width / labels.length;

		float inset = 3 * density;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF2E2822);

		rect.set(0, 0, width, height);

		canvas.drawRoundRect(rect, height / 2, height / 2, paint);

		paint.setColor(0xFFE58A2E);

		// The highlight is inset 3dp inside the selected cell, and a corner radius of half the
		// height makes both shapes full pills.
		rect.set(selected * cell + inset, inset, (selected + 1) * cell - inset, height - inset);

		canvas.drawRoundRect(rect, height / 2, height / 2, paint);

		// Centres the text vertically: ascent is negative, so subtracting the mean of descent and
		// ascent moves the baseline down from the middle.
		float baseline = height / 2 - (paint.descent() + paint.ascent()) / 2;

		for (int i = 0; i < labels.length; i++) {
			paint.setColor(i == selected ? 0xFF1C1814 : 0xFFD8D0C6);

			canvas.drawText(labels[i], (i + 0.5f) * cell, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			return true;

		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// Only the release point matters. With width 300 and 3 labels each cell is 100 wide,
			// so x 250 gives 2, and x beyond either edge is clamped to the first or last cell.
			int index = Math.max(0, Math.min(labels.length - 1, (int) (event.getX() / ((float) getWidth() / labels.length))));

			if (index != selected) {
				this.selected = index;

				invalidate();

				if (listener != null)
					listener.onSelect(index);
			}

			return true;
		}

		return super.onTouchEvent(event);
	}
}
