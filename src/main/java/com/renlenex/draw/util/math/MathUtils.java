/*
 * Static helpers that give sine and cosine for degrees, converting to radians and narrowing the
 * double result to float, plus a doubling loop for power-of-two sizes.
 */
package com.renlenex.draw.util.math;

/**
 * Trigonometry in degrees and power-of-two sizes for textures.
 */
public final class MathUtils {

    private MathUtils() {
    }

    public static float sin(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    public static float cos(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    /**
     * The smallest power of two not below value, e.g. 600 gives 1024 and 512 gives 512.
     */
    public static int nextPowerOfTwo(int value) {
        // Starting at 1 means that zero and negative input give 1.
        int result = 1;
        while (result < value) {
            result <<= 1;
        }
        return result;
    }
}
