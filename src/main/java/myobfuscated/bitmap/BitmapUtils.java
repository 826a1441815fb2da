/*
 * Fills a whole HandleBitmap with one colour by passing straight on to HandleBitmapUtils.clear.
 */
package myobfuscated.bitmap;

import com.renlenex.draw.engine.RgbaColor;

/**
 * Fills for HandleBitmaps (the Android Bitmap helpers are com.renlenex.draw.util.BitmapUtils).
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static void fill(HandleBitmap bitmap, RgbaColor color) {
        HandleBitmapUtils.clear(bitmap, color);
    }
}
