/*
 * Draws either a Glyph in one color on a 24-unit grid or, from the no-glyph constructor, a fixed
 * rat picture from Icons.RAT on a 108-unit grid. The rat flag picks the branch in onDraw. The
 * canvas is first moved to the largest centred square that fits the view, then scaled so the path
 * coordinates fill that square.
 */
package io.github.velraria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class IconView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Glyph glyph;
	private int color = 0xFFF2EDE6;

	private Path[] ratPaths;
	private final boolean rat;

	IconView(Context context, Glyph glyph, int color) {
		super(context);

		this.glyph = glyph;
		this.color = color;
		this.rat = false;

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	IconView(Context context) {
		super(context);

		this.rat = true;

		// The paths are parsed once here. In each RAT row, element 0 is the path string, element 1
		// the color and element 2 the stroke width.
		ratPaths = new Path[Icons.RAT.length];

		for (int i = 0; i < ratPaths.length; i++)
			ratPaths[i] = SvgPath.parse((String) Icons.RAT[i][0]);

		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float side = Math.min(getWidth(), getHeight());

		canvas.save();
		// Example: a 300x200 view gives side 200 and an offset of (50, 0).
		canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);

		if (rat) {
			canvas.scale(side / 108f, side / 108f);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFE58A2E);

			canvas.drawRoundRect(new RectF(0, 0, 108, 108), 24, 24, paint);

			paint.setColor(0xFFF2A24A);
			canvas.save();
			// Clips to the 108 square because the circle centred at y 104 with radius 46 reaches y
			// 150, below the icon.
			canvas.clipRect(0, 0, 108, 108);
			canvas.drawCircle(54, 104, 46, paint);
			canvas.restore();

			for (int i = 0; i < ratPaths.length; i++) {
				// A stroke width of 0 means the path is filled; a positive width strokes it at
				// that width.
				float stroke = (Float) Icons.RAT[i][2];

				paint.setColor((Integer) Icons.RAT[i][1]);
				paint.setStyle(stroke > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
				paint.setStrokeWidth(stroke);

				canvas.drawPath(ratPaths[i], paint);
			}
		} else {
			canvas.scale(side / 24f, side / 24f);

			paint.setColor(color);

			if (glyph.fill != null) {
				paint.setStyle(Paint.Style.FILL);

				canvas.drawPath(glyph.fill, paint);
			}

			if (glyph.stroke != null) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(glyph.strokeWidth);

				canvas.drawPath(glyph.stroke, paint);
			}
		}

		canvas.restore();
	}
}
