/*
 * Reuses direct, native-ordered byte buffers through a class-wide list of at most ten. acquire
 * checks only the first pooled buffer and hands it out when its rewound size matches the request
 * exactly. Otherwise it allocates a new buffer.
 */
package com.renlenex.draw.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BufferPool {

    private final static List<ByteBuffer> pool = new CopyOnWriteArrayList<ByteBuffer>();

    public static synchronized ByteBuffer acquire(int size) {

        if (pool.size() > 0) {
            ByteBuffer buffer = pool.get(0);
            ((Buffer) buffer).rewind();
            if (buffer.remaining() == size) {
                pool.remove(0);
                return buffer;
            }
        }
        return allocate(size);
    }

    public static synchronized void release(ByteBuffer buffer) {
        // A release while ten buffers are already pooled is ignored.
        if (pool.size() < 10) {
            pool.add(buffer);
        }
    }

    private static ByteBuffer allocate(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);

		return buffer.order(ByteOrder.nativeOrder());
    }
}
