/*
 * Declares native methods backed by the gif-encoder library, which the static block loads when the
 * class is first initialized; none has a Java body.
 */
package com.renlenex.draw.engine.gifencoder;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class GifEncoder {

    static {
        System.loadLibrary("gif-encoder");
    }

    public native int init(String path, int w, int h, int fps, int quality, int loopCount);

    public native int addFrame(int[] pixels);

    public native void close();

    public static native ByteBuffer getBitmapInYUV(Bitmap bitmap);

    public static native void convertToYUV21(int[] pixels, byte[] data, int width, int height);
}
