package com.renlenex.draw.engine;

import android.opengl.GLES20;

/**
 * How a layer or stroke is combined with what lies below it, as a GL blend function on
 * premultiplied colours. NONE replaces the destination.
 */
public enum BlendMode {
    NONE(GLES20.GL_ONE, GLES20.GL_ZERO),
    NORMAL(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA),
    MULTIPLY(GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA),
    SCREEN(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR),
    ADD(GLES20.GL_ONE, GLES20.GL_ONE),
    ERASE(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    private final int srcFactor;
    private final int dstFactor;

    BlendMode(int srcFactor, int dstFactor) {
        this.srcFactor = srcFactor;
        this.dstFactor = dstFactor;
    }

    public void applyBlendFunc() {
        GLES20.glBlendFunc(srcFactor, dstFactor);
    }

    /**
     * Unknown names give NORMAL.
     */
    public static BlendMode getBlendModeByName(String name) {
        for (BlendMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return NORMAL;
    }
}
