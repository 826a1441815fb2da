/*
 * Holds whole-texture GL operations; clear fills a HandleBitmap by clearing through its
 * framebuffer.
 */
package myobfuscated.bitmap;

import android.opengl.GLES20;

import com.renlenex.draw.engine.RgbaColor;

/**
 * GL operations on whole HandleBitmaps.
 */
public final class HandleBitmapUtils {

    private HandleBitmapUtils() {
    }

    /**
     * Sets every pixel to the colour. Leaves the bitmap's framebuffer bound, with no scissor.
     */
    public static void clear(HandleBitmap bitmap, RgbaColor color) {
        bitmap.bindFramebuffer();
        // Setting the viewport and disabling the scissor make the clear cover the whole texture
        // whatever state earlier drawing left.
        GLES20.glViewport(0, 0, bitmap.width, bitmap.height);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(color.red, color.green, color.blue, color.alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
