/*
 * Holds a color as four float channels from 0 to 1 and converts it to and from several packed int
 * layouts. The layout differs by method. toPackedInt puts alpha in the top byte, then blue, green
 * and red. packArgb and unpackArgb use Android's ARGB order. unpackRgba and the int constructor
 * read red from the top byte. toString prints red, green, blue, alpha as hex. Channels are
 * truncated to 8 bits when packed, and equality and hashing compare only those truncated bytes.
 */
package com.renlenex.draw.engine;

import android.graphics.Color;

import junit.framework.Assert;

/**
 * Represents RGBA float color
 */
public class RgbaColor {
    /**
     * These fields are public and mutable. The four-float constructor clamps them, but direct
     * writes and unpacking do not.
     */
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public static final RgbaColor TRANSPARENT = new RgbaColor(0, 0, 0, 0);
    public static final RgbaColor CLEAR = TRANSPARENT;

    /** 100% white */
    public static final RgbaColor WHITE = new RgbaColor(1, 1, 1, 1);

    /** 100% black */
    public static final RgbaColor BLACK = new RgbaColor(0, 0, 0, 1);

    /** 100% red */
    public static final RgbaColor RED = new RgbaColor(1, 0, 0, 1);

    /** 100% green */
    public static final RgbaColor GREEN = new RgbaColor(0, 1, 0, 1);

    /** 100% blue */
    public static final RgbaColor BLUE = new RgbaColor(0, 0, 1, 1);

    /** 75% gray */
    public static final RgbaColor LIGHT_GRAY = new RgbaColor(3 / 4f, 3 / 4f, 3 / 4f, 1);

    /** 50% gray */
    public static final RgbaColor GRAY = new RgbaColor(0.5f, 0.5f, 0.5f, 1);

    /** 25% gray */
    public static final RgbaColor DARK_GRAY = new RgbaColor(0.25f, 0.25f, 0.25f, 1);

    /** 100% pink */
    public static final RgbaColor PINK = new RgbaColor(1, 0.68f, 0.68f, 1);

    /** 100% orange */
    public static final RgbaColor ORANGE = new RgbaColor(1, 0.78f, 0, 1);

    /** 100% yellow */
    public static final RgbaColor YELLOW = new RgbaColor(1, 1, 0, 1);

    /** 100% magenta */
    public static final RgbaColor MAGENTA = new RgbaColor(1, 0, 1, 1);

    /** 100% cyan */
    public static final RgbaColor CYAN = new RgbaColor(0, 1, 1, 1);

    /** 50% olive */
    public static final RgbaColor OLIVE = new RgbaColor(0.5f, 0.5f, 0, 1);

    /** 50% purple */
    public static final RgbaColor PURPLE = new RgbaColor(0.5f, 0, 0.5f, 1);

    /** 50% maroon */
    public static final RgbaColor MAROON = new RgbaColor(0.5f, 0, 0, 1);

    /** 50% teal */
    public static final RgbaColor TEAL = new RgbaColor(0, 0.5f, 0.5f, 1);

    /** 50% navy */
    public static final RgbaColor NAVY = new RgbaColor(0, 0, 0.5f, 1);

    public RgbaColor() {
    }

    /**
     * Reads red from the top byte, unlike the layout toPackedInt writes, so feeding it a
     * toPackedInt value gives the channels in reverse order.
     */
    public RgbaColor(int rgba) {
        unpackRgba(this, rgba);
    }

    public RgbaColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        clamp();
    }

    /**
     * Limits each channel to 0..1 and returns this for chaining. For example, red 1.2 becomes 1
     * and alpha -0.1 becomes 0; a NaN channel fails both tests and stays NaN.
     */
    public RgbaColor clamp() {
        if (red < 0) red = 0;
        else if (red > 1) red = 1;
        if (green < 0) green = 0;
        else if (green > 1) green = 1;
        if (blue < 0) blue = 0;
        else if (blue > 1) blue = 1;
        if (alpha < 0) alpha = 0;
        else if (alpha > 1) alpha = 1;
        return this;
    }

    public RgbaColor setFromArgb(int argb) {
        unpackArgb(this, argb);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RgbaColor that = (RgbaColor) o;
        // Colors are equal when every channel truncates to the same byte. For example, red 0.5 and
        // 0.501 both give 127, so they compare equal and hash alike.
        return toPackedInt() == that.toPackedInt();
    }

    @Override
    public int hashCode() {
        return toPackedInt();
    }

    /**
     * Each channel is multiplied by 255 and truncated, so GRAY at 0.5 gives 127 (0x7f), not 128.
     */
    public int toPackedInt() {
        return (((int) (alpha * 255)) << 24) |
                (((int) (blue * 255)) << 16) |
                (((int) (green * 255)) << 8) |
                (((int) (red * 255)));
    }

    @Override
    public String toString() {
        // For BLACK the value is 0x000000ff, which toHexString writes as ff, so the loop pads it
        // to 000000ff.
        String hex = Integer.toHexString((((int) (red * 255)) << 24) |
                (((int) (green * 255)) << 16) |
                (((int) (blue * 255)) << 8) |
                (((int) (alpha * 255)))
        );
        while (hex.length() < 8) hex = "0" + hex;
        return hex;
    }

    /**
     * Truncates like toPackedInt: 0.5 packs to 127, and unpackArgb turns that back into 127/255,
     * about 0.498.
     */
    public static int packArgb(RgbaColor color) {
        return (((int) (color.alpha * 255)) << 24) |
                (((int) (color.red * 255)) << 16) |
                (((int) (color.green * 255)) << 8) |
                (((int) (color.blue * 255)));
    }

    /**
     * Uses the same channel order as setFromArgb but returns a new instance; the clamp in the
     * constructor changes nothing, since each value is already within 0..1.
     */
    public static RgbaColor fromColorInt(int color) {
        float red = Color.red(color) / 255.0f;
        float green = Color.green(color) / 255.0f;
        float blue = Color.blue(color) / 255.0f;
        float alpha = Color.alpha(color) / 255.0f;
        return new RgbaColor(red, green, blue, alpha);
    }

    /**
     * A scratch array for colorToHSV shared by the three synchronized hue methods; the lock keeps
     * two threads from writing it at once.
     */
    private static final float[] hsvTemp = new float[3];
    private static float[] hsvTemp2 = new float[3];
    private static float[] hsvTemp3 = new float[3];
    private static float[] hsvTemp4 = new float[3];
    private static float[] hsvTemp5 = new float[3];
    private static float[] hsvTemp6 = new float[3];
    private static float[] hsvTemp7 = new float[3];

    /**
     * Wraps the hue once, which is enough since colorToHSV gives 0..360 and shift is asserted
     * strictly between -360 and 360. For example, hue 350 plus 20 is 370, which wraps to 10. Alpha
     * comes from the input, and an out-of-range shift throws AssertionFailedError.
     */
    public static synchronized int shiftHue(int color, float shift) {
        Assert.assertTrue(-360 < shift && shift < 360);
        Color.colorToHSV(color, hsvTemp);
        hsvTemp[0] += shift;
        if (hsvTemp[0] < 0) hsvTemp[0] += 360;
        else if (hsvTemp[0] >= 360) hsvTemp[0] -= 360;
        return Color.HSVToColor(Color.alpha(color), hsvTemp);
    }

    /**
     * Replaces the hue without wrapping; saturation, value and alpha come from the input color.
     */
    public static synchronized int withHue(int color, float hue) {
        Assert.assertTrue(-360 < hue && hue < 360);
        Color.colorToHSV(color, hsvTemp);
        hsvTemp[0] = hue;
        return Color.HSVToColor(Color.alpha(color), hsvTemp);
    }

    public static synchronized float getHue(int color) {
        Color.colorToHSV(color, hsvTemp);
        return hsvTemp[0];
    }

    /**
     * Unpacks an RGBA int into the given color.
     *
     * @param output The color to fill.
     * @param color The RGBA int.
     */
    public static void unpackRgba(RgbaColor output, int color) {
        // The unsigned shift keeps the top byte positive: 0xff000000 >>> 24 is 255, where >> would
        // give -1.
        output.red = ((color >>> 24) / 255.0f);
        output.green = (((color & 0x00FF0000) >>> 16) / 255.0f);
        output.blue = (((color & 0x0000FF00) >>> 8) / 255.0f);
        output.alpha = ((color & 0x000000FF) / 255.0f);
    }

    /**
     * Unpacks an ARGB int into the given color.
     *
     * @param output The color to fill.
     * @param color The ARGB int.
     */
    public static void unpackArgb(RgbaColor output, int color) {
        output.alpha = ((color >>> 24) / 255.0f);
        output.red = (((color & 0x00FF0000) >>> 16) / 255.0f);
        output.green = (((color & 0x0000FF00) >>> 8) / 255.0f);
        output.blue = ((color & 0x000000FF) / 255.0f);
    }

    /**
     * Reorder ARGB int to ABGR
     *
     * @param color color in ARGB int.
     * @return The ABGR int equivalent of the color.
     */
    public static int reorderArgb(int color) {
        return Color.argb(
                (color & 0xff000000) >> 24,     // A -> A
                color & 0x000000ff,             // B -> R
                (color & 0x0000ff00) >> 8,      // G -> G
                (color & 0x00ff0000) >> 16);    // R -> B
    }

}
