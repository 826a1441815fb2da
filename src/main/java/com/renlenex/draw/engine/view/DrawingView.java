/*
 * SurfaceView that runs its GL work on a dedicated HandlerThread, where EGL set-up, clears, touch
 * delivery and the DrawingListener lifecycle callbacks run as runnables or messages on glHandler.
 * Work posted before the surface is ready and attached waits in pendingTasks and is flushed once
 * both hold. Touch input is copied and handed over by message: moves are coalesced so only the
 * newest waits, while other actions drop waiting moves and go straight through. Detaching releases
 * the EGL core and ends the thread, and attaching again starts a new one.
 */
package com.renlenex.draw.engine.view;

import android.content.Context;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import android.opengl.EGLContext;

import myobfuscated.gl.EglCore;
import myobfuscated.gl.GlApi;
import myobfuscated.gl.SecondarySurface;
import myobfuscated.gl.WindowSurface;

public class DrawingView extends SurfaceView implements Handler.Callback {

    /**
     * Holds tasks posted while the surface is not ready. They are flushed on surfaceCreated and
     * again once the GL set-up has run. Guarded by this view's lock.
     */
    private List<PendingRunnable> pendingTasks;
    private List<PendingRunnable> deferredTasks;

    /**
     * Written on the GL thread and read from any thread; postToGlThread posts directly only when
     * both are true.
     */
    private volatile boolean attached;
    private volatile boolean surfaceReady;
    /**
     * Uptime in milliseconds of the last drawn frame, reset when the surface is set up.
     */
    private long lastFrameTime;
    private DrawingListener listener;
    private WindowSurface renderer;
    private SecondarySurface auxRenderer;
    private Handler glHandler;
    private EglCore eglCore;
    private EglCore auxEglCore;
    /**
     * When true, onTouchEvent swallows events without queuing them.
     */
    private boolean touchesBlocked;
    /**
     * Set on detach after the looper is told to quit; onAttachedToWindow checks it to start a new
     * GL thread.
     */
    private boolean glThreadEnded;
    /**
     * Holds at most one waiting ACTION_MOVE copy between the UI thread and the GL thread, always
     * accessed under eventLock.
     */
    private List<MotionEvent> pendingEvents;

    /**
     * One-permit semaphore used as a lock around pendingEvents.
     */
    private Semaphore eventLock = new Semaphore(1);


    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setTouchesBlocked(boolean blocked) {
        this.touchesBlocked = blocked;
    }

    /**
     * Starts the GL thread and posts each SurfaceHolder callback's GL work to it, so that work
     * runs in order on that thread.
     */
    private void init() {
        pendingTasks = new ArrayList<>();
        deferredTasks = new ArrayList<>();
        pendingEvents = Collections.synchronizedList(new ArrayList<MotionEvent>());
        HandlerThread glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper(), this);
        getHolder().addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                glHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The surface may be gone by the time this runs, so set-up is skipped if
                        // it is no longer valid.
                        if (getHolder().getSurface().isValid()) {
                            boolean coreCreated = false;
                            lastFrameTime = SystemClock.uptimeMillis();
                            // The core survives surfaceDestroyed and is released only on detach;
                            // coreCreated records whether this pass built a new one, so
                            // onGlInitialized fires once per core.
                            if (eglCore == null) {
                                eglCore = new EglCore(null, EglCore.FLAG_TRY_GLES3);
                                coreCreated = true;
                            }
                            if (renderer == null) {
                                renderer = new WindowSurface(eglCore, DrawingView.this, true);
                                renderer.makeCurrent();
                            }

                            // Both flags change under the view's lock, which postToGlThread also
                            // holds, so a task is either queued before this point and flushed just
                            // below or posted directly afterwards.
                            synchronized (DrawingView.this) {
                                surfaceReady = true;
                                attached = true;
                            }
                            // Tasks posted between surfaceCreated and this set-up.
                            flushPendingTasks();
                            // Binds the default framebuffer and clears it to opaque white before
                            // anything is drawn.
                            GlApi.bindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                            GlApi.clearColor(1.0f, 1.0f, 1.0f, 1.0f);
                            GlApi.clear(GLES30.GL_COLOR_BUFFER_BIT);
                            if (coreCreated && listener != null) {
                                listener.onGlInitialized();
                            }
                        }
                    }
                });

                // Posted after the setup runnable, so the FIFO handler runs them once GL is ready.
                flushPendingTasks();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
                glHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getHolder().getSurface().isValid()) {
                            // If surfaceDestroyed released the window surface, it is rebuilt here
                            // on the existing core.
                            if (renderer == null) {
                                renderer = new WindowSurface(eglCore, DrawingView.this, true);
                                renderer.makeCurrent();
                            }

                            surfaceReady = true;

                            GlApi.bindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                            GlApi.clearColor(1.0f, 1.0f, 1.0f, 1.0f);
                            GlApi.clear(GLES30.GL_COLOR_BUFFER_BIT);

                            if (listener != null) {
                                listener.onSurfaceChanged(width, height);
                            }
                            // Draws at once, unthrottled, so the new size shows without waiting
                            // for input.
                            requestRender(false);
                        }
                    }
                });
            }

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
                glHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GlApi.bindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                        GlApi.clearColor(1.0f, 1.0f, 1.0f, 1.0f);
                        GlApi.clear(GLES30.GL_COLOR_BUFFER_BIT);
                        requestRender(false);
                    }
                });
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                glHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the window surfaces are released and the cores detached; the main
                        // core stays so a later surfaceCreated can reuse it.
                        if (renderer != null) {
                            renderer.release();
                            renderer = null;
                        }
                        if (auxRenderer != null) {
                            auxRenderer.release();
                            auxRenderer = null;
                        }
                        if (eglCore != null) {
                            eglCore.detachCurrent();
                        }
                        if (auxEglCore != null) {
                            auxEglCore.detachCurrent();
                        }
                        // Once cleared, requestRender does nothing and new tasks queue until the
                        // surface is set up again.
                        surfaceReady = false;
                        if (listener != null) {
                            listener.onGlReleased();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // A detach ended the GL thread; attached again, the view gets a new one.
        if (glThreadEnded) {
            // Resets the flag so the next detach ends this new thread.
            glThreadEnded = false;
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            glHandler = new Handler(glThread.getLooper(), this);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the main core, so the next surfaceCreated builds a new one and reports
        // onGlInitialized. onGlReleased can fire both here and in surfaceDestroyed. The GL thread
        // ends once this release has run.
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eglCore != null) {
                    eglCore.detachCurrent();
                    eglCore.release();
                    eglCore = null;
                }
                attached = false;
                if (listener != null) {
                    listener.onGlReleased();
                }
            }
        });
        // quitSafely still runs messages already due, including the release just posted, before
        // the looper stops; posts after that point are dropped.
        glHandler.getLooper().quitSafely();
        glThreadEnded = true;
    }

    /**
     * Only valid while eglCore exists, between the first surfaceCreated set-up and the release on
     * detach; otherwise this throws NullPointerException.
     */
    public EGLContext getEglContext() {
        return eglCore.getContext();
    }

    public void setListener(DrawingListener listener) {
        this.listener = listener;
    }

    /**
     * Delays count from now, not from when the task was first queued.
     */
    private synchronized void flushPendingTasks() {
        for (PendingRunnable pendingTask: pendingTasks) {
            if (pendingTask.delayMillis == 0) {
                glHandler.post(pendingTask.runnable);
            } else {
                glHandler.postDelayed(pendingTask.runnable, pendingTask.delayMillis);
            }
        }
        // Cleared after the loop so each task is posted once; the second flush in surfaceCreated
        // finds the list empty unless new tasks arrived in between.
        pendingTasks.clear();
    }

    /**
     * Posts straight to the GL thread once the surface is ready and attached; until then the task
     * waits for the next flush.
     */
    public synchronized void postToGlThread(Runnable runnable) {
        if (attached && surfaceReady) {
            glHandler.post(runnable);
        } else {
            pendingTasks.add(new PendingRunnable(runnable, 0));
        }
    }

    public synchronized void postToGlThreadDelayed(Runnable runnable, long delayMillis) {
        if (attached && surfaceReady) {
            glHandler.postDelayed(runnable, delayMillis);
        } else {
            pendingTasks.add(new PendingRunnable(runnable, delayMillis));
        }
    }

    /**
     * Removes only runnables already handed to glHandler; one still waiting in pendingTasks is
     * unaffected and is posted at the next flush.
     */
    public void removeFromGlThread(Runnable runnable) {
        glHandler.removeCallbacks(runnable);
    }

    /**
     * Integer division gives 16 ms, about 60 frames per second.
     */
    static final long FRAME_TIME = 1000/60;

    /**
     * True once 16 ms or more have passed since the last frame: a frame at 1000 and now 1016 gives
     * true, now 1010 gives false.
     */
    public boolean isFrameDue() {
        return SystemClock.uptimeMillis() - lastFrameTime >= FRAME_TIME;
    }

    /**
     * With throttle true, a frame is drawn only if at least FRAME_TIME has passed since the last
     * one; with false it always draws. Either way nothing happens until the surface is ready and
     * attached.
     */
    public void requestRender(boolean throttle) {
        if (surfaceReady && attached) {
            long frameTime = SystemClock.uptimeMillis();
            // With throttle on, a call at 1010 after a frame at 1000 draws nothing, while one at
            // 1016 draws and moves lastFrameTime to 1016.
            if (!throttle || frameTime - lastFrameTime >= FRAME_TIME) {
                lastFrameTime = frameTime;
                if (listener != null) {
                    listener.onDrawFrame();
                }
                // onDrawFrame draws into the current back buffer first, then swapBuffers presents
                // it.
                renderer.swapBuffers();
            }
        }
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!touchesBlocked) {
            // A copy is taken because the framework may reuse the original after this returns; the
            // GL thread recycles the copy.
            MotionEvent e = MotionEvent.obtain(motionEvent);
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                boolean queued = false;

                try {
                    eventLock.acquire();
                    pendingEvents.add(e);

                    // Remove old events
                    while (pendingEvents.size() > 1) {
                        pendingEvents.remove(0).recycle();
                    }
                    queued = pendingEvents.size() > 0;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } finally {
                    eventLock.release();
                }

                // Send an event executing message if there isn't one in the queue already
                if (!glHandler.hasMessages(3) && queued) {
                    glHandler.sendEmptyMessage(3);
                }
            } else {
                try {
                    eventLock.acquire();

                    // Remove old events
                    while (pendingEvents.size() > 0) {
                        pendingEvents.remove(0).recycle();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } finally {
                    eventLock.release();
                }
                // Non-move events travel as message 2 carrying the copy; waiting moves were
                // recycled first, so no older move is delivered after this event.
                glHandler.sendMessage(glHandler.obtainMessage(2, e));
            }
        }
        // Returns true for every event, blocked or not, so this view keeps receiving the rest of
        // the gesture.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        // We receive a message in two cases:
        // 1. a move event was pushed to the pending queue, which keeps only the latest one;
        // 2. any other touch event occurred. Pending move events were dropped already,
        // so the current one is handled right away;

        // 1. process pending event
        if (msg.what == 3) {
            MotionEvent e = null;

            try {
                eventLock.acquire();
                if (pendingEvents.size() > 0) {
                    e = pendingEvents.remove(0);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                eventLock.release();
            }

            // The pending queue may already be empty
            if (e != null) {
                if (listener != null) {
                    listener.onMotionEvent(e);
                }
                // Recycled here because this copy came from MotionEvent.obtain in onTouchEvent;
                // the listener must not keep a reference to it.
                e.recycle();
            }
            handled = true;
        } else if (msg.what == 2) {// 2. other touch events
            MotionEvent e = (MotionEvent) msg.obj;
            if (listener != null) {
                listener.onMotionEvent(e);
            }
            e.recycle();
            handled = true;
        }

        return handled;
    }

    /**
     * A task and its delay, kept until the surface is ready and attached.
     */
    private static class PendingRunnable {
        final Runnable runnable;
        final long delayMillis;

        PendingRunnable(Runnable runnable, long delayMillis) {
            this.runnable = runnable;
            this.delayMillis = delayMillis;
        }
    }

    /**
     * Each callback runs on the GL thread, except onDrawFrame, which runs on whichever thread
     * calls requestRender.
     */
    public interface DrawingListener {
        void onGlInitialized();

        void onSurfaceChanged(int width, int height);

        void onMotionEvent(MotionEvent e);

        void onGlReleased();

        void onDrawFrame();
    }

}
