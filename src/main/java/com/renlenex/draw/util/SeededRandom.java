/*
 * Produces floats in a set range from a 48-bit linear congruential state. Each constructor
 * advances a static seed shared by all instances and mixes in System.nanoTime, so instances made
 * together start apart; getSeed and setSeed let a sequence be saved and replayed.
 */
package com.renlenex.draw.util;

public final class SeededRandom {
    private static long globalSeed = 8682522807148012L;
    private long seed;

    private float min, max, span;

    public SeededRandom(float min, float max) {
        setRange(min, max);
        setSeed(advanceGlobalSeed() ^ System.nanoTime());
    }

    public SeededRandom() {
        this(0, 1);
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        span = max - min;
    }

    public void setSeed(long newSeed) {
        seed = newSeed;
    }

    public long getSeed() {
        return seed;
    }

    /**
     * For range 2 to 6 and a unit of 0.25 the result is 3. If max is below min, span is negative
     * and values fall in (max, min].
     */
    public float nextFloat() {
        return min + nextUnit() * span;
    }

    private float nextUnit() {
        // The mask keeps 48 bits; shifting right by 24 leaves the top 24, and dividing by 2^24
        // gives a unit in [0, 1).
        setSeed(seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL);
        return (int) (seed >>> 24) / ((float) (1 << 24));
    }

    private static long advanceGlobalSeed() {
        globalSeed *= 181783497276652981L;
        return globalSeed;
    }
}
