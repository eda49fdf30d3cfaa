package io.github.velraria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SvgPathTest {
	@Test
	public void badPathDataIsRefused() {
		// an unsupported command, numbers before any command, a missing number, a lone sign
		assertThrows(IllegalArgumentException.class, () -> SvgPath.parse("M0 0 A1 1 0 0 1 5 5"));
		assertThrows(IllegalArgumentException.class, () -> SvgPath.parse("1 2 L3 4"));
		assertThrows(IllegalArgumentException.class, () -> SvgPath.parse("M0 0 L5"));
		assertThrows(NumberFormatException.class, () -> SvgPath.parse("M0 0 L- 4"));
	}

	@Test
	public void circleTextWithExponentsParses() {
		// a radius of 0.001 writes control offsets such as 5.523E-4
		assertNotNull(SvgPath.parse(SvgPath.circle(0f, 0f, 0.001f)));
	}
}
