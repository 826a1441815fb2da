/*
 * Linearly blends two packed colors.
 */
package com.renlenex.draw.util;

import android.graphics.Color;

import com.renlenex.draw.util.math.FloatMath;

public class ColorUtils {

	/**
	 * Red, green and blue are each lerped by t. Both alphas are ignored, and Color.rgb returns an
	 * opaque color.
	 */
	public static int interpolate(int a, int b, float t) {
	    int redA = Color.red(a);
		int greenA = Color.green(a);
		int blueA = Color.blue(a);
		int redB = Color.red(b);
		int greenB = Color.green(b);
		int blueB = Color.blue(b);

		return Color.rgb(FloatMath.lerp(redA, redB, t), FloatMath.lerp(greenA, greenB, t),
				FloatMath.lerp(blueA, blueB, t));
	}

}
