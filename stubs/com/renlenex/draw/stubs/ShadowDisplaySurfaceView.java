/*
 * Attaching creates the surface and registers the lifecycle callbacks on the Activity found by
 * unwrapping the view's context; setFrame runs SurfaceView's own setFrame through the reflector,
 * then reports a size change; detaching destroys the surface, unregisters the callbacks, and then
 * runs SurfaceView's own onDetachedFromWindow.
 */
package com.renlenex.draw.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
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
 * the main thread as a device does. Robolectric never hides the window of a stopped activity, so
 * the shadow follows its activity as the device's window system does: the surface is destroyed
 * when the activity stops (its window is hidden) and created again when it starts, while the view
 * stays attached.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realView;

    private final DisplayHolder holder = new DisplayHolder();

    /** The window is hidden when the activity stops and shown again when it starts. */
    private final Application.ActivityLifecycleCallbacks windowVisibility = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (!holder.surface.isValid()) {
                createSurface();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            destroySurface();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        createSurface();
        Activity activity = activity();
        if (activity != null) {
            activity.registerActivityLifecycleCallbacks(windowVisibility);
        }
    }

    private void createSurface() {
        holder.surface = new Surface(new SurfaceTexture(1));
        holder.frame.setEmpty();
        for (SurfaceHolder.Callback callback : holder.callbacks()) {
            callback.surfaceCreated(holder);
        }
        changeSize(realView.getWidth(), realView.getHeight());
    }

    private void destroySurface() {
        if (holder.surface.isValid()) {
            for (SurfaceHolder.Callback callback : holder.callbacks()) {
                callback.surfaceDestroyed(holder);
            }
            holder.surface.release();
        }
    }

    private Activity activity() {
        Context context = realView.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
        changeSize(right - left, bottom - top);
        return changed;
    }

    private void changeSize(int width, int height) {
        if (holder.surface.isValid() && (width != holder.frame.width() || height != holder.frame.height())) {
            holder.frame.set(0, 0, width, height);
            for (SurfaceHolder.Callback callback : holder.callbacks()) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        destroySurface();
        Activity activity = activity();
        if (activity != null) {
            activity.unregisterActivityLifecycleCallbacks(windowVisibility);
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
