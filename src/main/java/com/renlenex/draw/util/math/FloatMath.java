/*
 * Rounds a float-weighted blend of two ints, and t outside 0 to 1 extrapolates past the ends.
 */
package com.renlenex.draw.util.math;

public final class FloatMath {

    private FloatMath() {
    }

    /**
     * Linear step from a (t = 0) to b (t = 1), rounded, e.g. 0 to 255 at 0.5 gives 128.
     */
    public static int lerp(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }
}
