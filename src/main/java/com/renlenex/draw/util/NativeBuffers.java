/*
 * Allocates direct buffers in native byte order, sized in elements: n × 4 bytes for float and int,
 * n × 2 for short. So allocateFloatBuffer(3) reserves 12 bytes.
 */
package com.renlenex.draw.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class NativeBuffers {
    public static FloatBuffer allocateFloatBuffer(int n) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(n * 4);
        // The order must be set before asFloatBuffer, because the view takes the byte order in
        // effect when it is created.
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asFloatBuffer();
    }

    public static ShortBuffer allocateShortBuffer(int n) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(n * 2);
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asShortBuffer();
    }

    public static IntBuffer allocateIntBuffer(int n) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(n * 4);
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asIntBuffer();
    }
}
