/*
 * Ending input takes an input buffer from Robolectric's codec and queues it empty with the
 * end-of-stream flag, which the codec passes to output.
 */
package com.renlenex.draw.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's video encoder (the codec behind MediaCodec with an input surface),
 * which Robolectric does not have: its MediaCodec gives no input Surface and never ends the
 * stream. This shadow, registered for all tests and the start in robolectric.properties, keeps
 * Robolectric's MediaCodec (its output format comes out of the first dequeueOutputBuffer) and, as
 * a device's encoder does, gives a valid input Surface and turns signalEndOfInputStream into an
 * empty output buffer flagged BUFFER_FLAG_END_OF_STREAM. Frames drawn on the surface give no
 * output, as GL does nothing here.
 */
@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(1));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
