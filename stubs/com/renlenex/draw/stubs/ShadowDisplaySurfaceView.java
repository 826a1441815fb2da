package com.renlenex.draw.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

/**
 * Stand-in for the device's display surface (the window system's part of a SurfaceView), which
 * Robolectric does not have: its SurfaceView holds no Surface and never calls the holder's
 * callbacks. This shadow, registered for all tests and the start in robolectric.properties, gives
 * every SurfaceView a valid Surface and calls surfaceCreated when the view is attached,
 * surfaceChanged when it is laid out at a new size, and surfaceDestroyed when it is detached, on
 * the main thread as a device does.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realView;

    private final DisplayHolder holder = new DisplayHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        holder.surface = new Surface(new SurfaceTexture(1));
        holder.frame.setEmpty();
        for (SurfaceHolder.Callback callback : holder.callbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        if (holder.surface.isValid() && (width != holder.frame.width() || height != holder.frame.height())) {
            holder.frame.set(0, 0, width, height);
            for (SurfaceHolder.Callback callback : holder.callbacks()) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }
        return changed;
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (holder.surface.isValid()) {
            for (SurfaceHolder.Callback callback : holder.callbacks()) {
                callback.surfaceDestroyed(holder);
            }
            holder.surface.release();
        }
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    private static class DisplayHolder extends FakeSurfaceHolder {
        /** Like a device's, never null: before attach and after detach it is not valid. */
        Surface surface = new Surface();
        final Rect frame = new Rect();

        /** A copy, so a callback may remove itself. */
        ArrayList<SurfaceHolder.Callback> callbacks() {
            return new ArrayList<>(getCallbacks());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void onDetachedFromWindow();
    }
}
