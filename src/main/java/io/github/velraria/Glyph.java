/*
 * Holds an icon parsed once from SVG path strings: an optional fill path, an optional stroke path
 * and a stroke width, where a null string leaves its path null.
 */
package io.github.velraria;

import android.graphics.Path;

final class Glyph {
	final Path fill;
	final Path stroke;
	final float strokeWidth;

	Glyph(String fill, String stroke, float strokeWidth) {
		this.fill = fill == null ? null : SvgPath.parse(fill);
		this.stroke = stroke == null ? null : SvgPath.parse(stroke);
		this.strokeWidth = strokeWidth;
	}
}
