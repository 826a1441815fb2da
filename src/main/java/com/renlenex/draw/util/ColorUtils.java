package com.renlenex.draw.util;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * Alpha of both inputs is ignored; Color.rgb always gives an opaque result.
	 */
	public static int interpolate(int a, int b, float t) {
	    int aA = Color.red(a);
		int aB = Color.green(a);
		int aC = Color.blue(a);
		int bA = Color.red(b);
		int bB = Color.green(b);
		int bC = Color.blue(b);

		return Color.rgb(com.renlenex.draw.util.math.FloatMath.lerp(aA, bA, t), com.renlenex.draw.util.math.FloatMath.lerp(aB, bB, t),
				com.renlenex.draw.util.math.FloatMath.lerp(aC, bC, t));
	}

}
