/*
 * Turns SVG-style path data into an android.graphics.Path and builds path strings for circles,
 * which parse can read back. It handles M, L, H, V, C, Q and Z in upper case (absolute) and lower
 * case (relative); any other command letter throws IllegalArgumentException. parse makes a one-use
 * instance whose index cursor is shared by run, read and skipSeparators, and only ever moves
 * forward. run picks the command letter, and read consumes its numbers.
 */
package io.github.velraria;

import android.graphics.Path;

final class SvgPath {
    private final String pathData;
    /**
     * Position of the next unread character in pathData. It is never reset, so each instance
     * parses its string once.
     */
    private int index;

    private SvgPath(String pathData) {
        this.pathData = pathData;
    }

    static Path parse(String pathData) {
        return new SvgPath(pathData).run();
    }

    static String circle(float centerX, float centerY, float radius) {
        // Approximates a quarter circle with one cubic Bezier curve
        float kappa = 0.5523f;
        // Each control point sits c away from an end point, along that end point's tangent. For
        // example, radius 10 gives c = 5.523.
        float c = radius * kappa;
        float left = centerX - radius;
        float right = centerX + radius;
        float top = centerY - radius;
        float bottom = centerY + radius;
        // The curves run from the leftmost point to the top, then the right, then the bottom, and
        // back to the left, then close. With centre (0,0) and radius 10 the string begins "M-10.0
        // 0.0 C-10.0 -5.523".
        return "M" + left + " " + centerY
                + " C" + left + " " + (centerY - c) + " " + (centerX - c) + " " + top + " " + centerX + " " + top
                + " C" + (centerX + c) + " " + top + " " + right + " " + (centerY - c) + " " + right + " " + centerY
                + " C" + right + " " + (centerY + c) + " " + (centerX + c) + " " + bottom + " " + centerX + " " + bottom
                + " C" + (centerX - c) + " " + bottom + " " + left + " " + (centerY + c) + " " + left + " " + centerY + " Z ";
    }

    private Path run() {
        Path path = new Path();
        // The current pen position, which relative coordinates are added to.
        float currentX = 0f;
        float currentY = 0f;
        // The start of the current subpath, where Z returns the pen.
        float startX = 0f;
        float startY = 0f;
        // Zero until the first letter is read. Data that begins with a number therefore reaches
        // the default branch and throws.
        char command = 0;
        float[] values = new float[6];
        while (true) {
            skipSeparators();
            // Empty or separator-only data yields an empty Path.
            if (index >= pathData.length()) {
                return path;
            }
            char next = pathData.charAt(index);
            // Without a new letter the previous command repeats
            if (Character.isLetter(next)) {
                command = next;
                index++;
                // Z takes no numbers, so continue skips the switch. A number after Z with no new
                // letter repeats Z and then throws in the default branch.
                if (command == 'Z' || command == 'z') {
                    path.close();
                    currentX = startX;
                    currentY = startY;
                    continue;
                }
            }
            boolean relative = Character.isLowerCase(command);
            char uppercase = Character.toUpperCase(command);
            switch (uppercase) {
                case 'M': {
                    read(values, 2);
                    float x = relative ? currentX + values[0] : values[0];
                    float y = relative ? currentY + values[1] : values[1];
                    path.moveTo(x, y);
                    // Records the subpath start so a later Z can return here.
                    currentX = startX = x;
                    currentY = startY = y;
                    // Coordinates following a move are implicit line commands
                    command = relative ? 'l' : 'L';
                    break;
                }
                case 'L': {
                    read(values, 2);
                    currentX = relative ? currentX + values[0] : values[0];
                    currentY = relative ? currentY + values[1] : values[1];
                    path.lineTo(currentX, currentY);
                    break;
                }
                case 'H': {
                    read(values, 1);
                    currentX = relative ? currentX + values[0] : values[0];
                    path.lineTo(currentX, currentY);
                    break;
                }
                case 'V': {
                    read(values, 1);
                    currentY = relative ? currentY + values[0] : values[0];
                    path.lineTo(currentX, currentY);
                    break;
                }
                case 'C': {
                    read(values, 6);
                    // Every point is offset from the pen position before the segment, so currentX
                    // and currentY change only after cubicTo.
                    float x1 = relative ? currentX + values[0] : values[0];
                    float y1 = relative ? currentY + values[1] : values[1];
                    float x2 = relative ? currentX + values[2] : values[2];
                    float y2 = relative ? currentY + values[3] : values[3];
                    float x = relative ? currentX + values[4] : values[4];
                    float y = relative ? currentY + values[5] : values[5];
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    currentX = x;
                    currentY = y;
                    break;
                }
                case 'Q': {
                    read(values, 4);
                    float x1 = relative ? currentX + values[0] : values[0];
                    float y1 = relative ? currentY + values[1] : values[1];
                    // x1 and y1 are computed first because they need the old pen position that
                    // these two lines overwrite.
                    currentX = relative ? currentX + values[2] : values[2];
                    currentY = relative ? currentY + values[3] : values[3];
                    path.quadTo(x1, y1, currentX, currentY);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unsupported path command " + command + " in " + pathData);
            }
        }
    }

    private void skipSeparators() {
        while (index < pathData.length()) {
            char value = pathData.charAt(index);
            // Only space, comma, newline and tab are skipped. A carriage return stops here and
            // makes the next read throw.
            if (value != ' ' && value != ',' && value != '\n' && value != '\t') {
                return;
            }
            index++;
        }
    }

    /**
     * Reads count numbers into values in order. A sign can only lead a number and a second dot
     * ends it, so "-5-3" and "1.5.5" each give two numbers without a separator. An exponent such
     * as "E-4", which Float.toString and so circle write below 0.001, belongs to the number.
     */
    private void read(float[] values, int count) {
        for (int j = 0; j < count; j++) {
            skipSeparators();
            int start = index;
            if (index < pathData.length()) {
                char value = pathData.charAt(index);
                // A sign is consumed only at the start of a number, so in "5-3" the minus begins
                // the second number.
                if (value == '-' || value == '+') index++;
            }
            boolean hasDecimal = false;
            while (index < pathData.length()) {
                char value = pathData.charAt(index);
                if (value >= '0' && value <= '9') {
                    index++;
                } else if (value == '.' && !hasDecimal) {
                    hasDecimal = true;
                    index++;
                } else {
                    break;
                }
            }
            // The exponent is checked only once something has been consumed. A bare "E" where a
            // number is expected is therefore left in place and rejected below.
            if (index > start && index < pathData.length()
                    && Character.toUpperCase(pathData.charAt(index)) == 'E') {
                index++;
                if (index < pathData.length()
                        && (pathData.charAt(index) == '-' || pathData.charAt(index) == '+')) index++;
                while (index < pathData.length()
                        && pathData.charAt(index) >= '0' && pathData.charAt(index) <= '9') index++;
            }
            // Nothing numeric was found, for example at end of input. "L5" has only one of the two
            // numbers L needs, so the second read throws here.
            if (start == index) {
                throw new IllegalArgumentException("a number was expected at " + start + " in " + pathData);
            }
            // A lone sign or dot passes the check above, and here parseFloat throws
            // NumberFormatException instead.
            values[j] = Float.parseFloat(pathData.substring(start, index));
        }
    }
}
