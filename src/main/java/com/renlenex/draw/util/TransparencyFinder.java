/*
 * Loads a native library at class initialization and exposes one native bitmap query at a point.
 */
package com.renlenex.draw.util;

import android.graphics.Bitmap;

public class TransparencyFinder {

    static {
        System.loadLibrary("transparency-finder");
    }

    public static native int nativeTransparencyFinder(Bitmap bitmap, int x, int y);
}
