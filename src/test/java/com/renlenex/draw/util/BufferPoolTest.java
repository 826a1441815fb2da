/*
 * Two threads share the static BufferPool, each acquiring and releasing a 16-byte direct buffer
 * 100000 times. An identity set records which buffers are held at any moment. Getting a buffer the
 * other thread still holds, or any runtime exception, counts as a fault, and the test expects
 * none.
 */
package com.renlenex.draw.util;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BufferPoolTest {

    @Test
    public void threadsSharingThePoolNeverHoldTheSameBuffer() throws Exception {
        // Ten buffers are released first, so acquire has pooled buffers to hand out.
        for (int i = 0; i < 10; i++) {
            BufferPool.release(ByteBuffer.allocateDirect(16));
        }
        // The set goes by identity because ByteBuffer.equals compares content, and equal zeroed
        // buffers would otherwise look like duplicates.
        final Set<ByteBuffer> held = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<ByteBuffer, Boolean>()));
        final AtomicInteger faults = new AtomicInteger();
        Runnable user = () -> {
            for (int i = 0; i < 100000; i++) {
                try {
                    ByteBuffer buffer = BufferPool.acquire(16);
                    // add fails only when the same object is already held by the other thread.
                    if (!held.add(buffer)) {
                        faults.incrementAndGet();
                    }
                    held.remove(buffer);
                    BufferPool.release(buffer);
                } catch (RuntimeException e) {
                    faults.incrementAndGet();
                }
            }
        };
        Thread a = new Thread(user);
        Thread b = new Thread(user);
        a.start();
        b.start();
        a.join();
        b.join();
        assertEquals(0, faults.get());
    }
}
