/*
 * Hosts a DrawingView in a Robolectric activity and records on the shared events list what the
 * view's listener and postToGlThread tasks report from the GL thread. attach puts the view in the
 * content view and idles the main looper so attachment and layout run. awaitEvents then drains the
 * list on the test thread. The tests check the order of GL start-up, queued tasks, surface size
 * and frames. They also cover a task posted while set-up is blocked, release on detach and
 * start-up again on reattach, the overlay's drawer, and touch blocking.
 */
package com.renlenex.draw.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * DrawingView hosted by an activity, its surface given by the display-surface stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {

    /**
     * The list is synchronized because the GL thread adds while the test thread reads; awaitEvents
     * copies and clears it under its lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private DrawingView view;

    @Before
    public void setUp() {
        // setup runs the activity to resumed, so setContentView can attach the view at once.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DrawingView(activity);
        view.setListener(new DrawingView.DrawingListener() {
            @Override
            public void onGlInitialized() {
                events.add("init on " + Thread.currentThread().getName());
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            @Override
            public void onMotionEvent(MotionEvent e) {
                events.add("touch " + e.getActionMasked());
            }

            @Override
            public void onGlReleased() {
                events.add("released");
            }

            @Override
            public void onDrawFrame() {
                events.add("frame");
            }
        });
    }

    /**
     * The task records whether the surface was ready when it ran, and its place in the list shows
     * when queued tasks are let go.
     */
    private void record(final String name) {
        view.postToGlThread(new Runnable() {
            @Override
            public void run() {
                events.add(name + " ready=" + view.isSurfaceReady());
            }
        });
    }

    private void attach() {
        // The 200x100 layout is the size later reported as "changed 200x100".
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 100));
        // Idling runs the pending main-looper work, so attachment and layout happen before attach
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the GL thread has reported count events (with 0, a moment to see that none
     * come), then takes what it reported.
     */
    private List<String> awaitEvents(int count) throws InterruptedException {
        // The deadline is 200 ms when no events are expected and 5000 ms otherwise, in nanoseconds
        // (200 * 1,000,000).
        long end = System.nanoTime() + (count == 0 ? 200 : 5000) * 1000000L;
        // With count 0 the loop always waits out the 200 ms, giving any stray event time to show.
        while ((count == 0 || events.size() < count) && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        // The extra 50 ms lets events beyond count arrive, so an exact list comparison catches
        // them.
        Thread.sleep(50);
        synchronized (events) {
            List<String> copy = new ArrayList<>(events);
            events.clear();
            return copy;
        }
    }

    @Test
    public void initialisesGlOnItsThreadAndKeepsEarlyTasksUntilTheSurfaceExists() throws Exception {
        record("early");
        // Before attach, the posted task does not run at all.
        assertTrue(awaitEvents(0).isEmpty());

        attach();
        // Start-up comes first, then the task queued early runs with the surface ready, then the
        // size change and a first frame.
        assertEquals(Arrays.asList("init on GLThread", "early ready=true", "changed 200x100", "frame"), awaitEvents(4));
        assertTrue(view.isAttached());

        record("later");
        assertEquals(Collections.singletonList("later ready=true"), awaitEvents(1));
    }

    @Test
    public void runsATaskPostedWhileTheGlSetUpIsUnderWay() throws Exception {
        final CountDownLatch setUpHeld = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(view, "glHandler")).post(new Runnable() {
            @Override
            public void run() {
                try {
                    setUpHeld.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        attach();
        // This task is queued while the handler is still held, so it ends up after the first
        // frame.
        record("during set-up");
        setUpHeld.countDown();
        assertEquals(Arrays.asList("init on GLThread", "changed 200x100", "frame", "during set-up ready=true"),
                awaitEvents(4));
    }

    @Test
    public void reportsReleaseWhenDetachedAndInitialisesAgainOnReattach() throws Exception {
        attach();
        awaitEvents(3);
        // The GL thread is captured before detaching, so the test can check that it ends.
        Thread glThread = ((Handler) ReflectionHelpers.getField(view, "glHandler")).getLooper().getThread();

        ((ViewGroup) view.getParent()).removeView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Once for the destroyed surface, once for the released core; then the GL thread ends.
        assertEquals(Arrays.asList("released", "released"), awaitEvents(2));
        assertFalse(view.isSurfaceReady());
        assertFalse(view.isAttached());
        // join waits at most 5 s; the next assertion then shows the thread has finished.
        glThread.join(5000);
        assertFalse(glThread.isAlive());

        // A task posted while detached is held and runs only after the next start-up, like the
        // early task above.
        record("while detached");
        assertTrue(awaitEvents(0).isEmpty());
        attach();
        assertEquals(Arrays.asList("init on GLThread", "while detached ready=true", "changed 200x100", "frame"),
                awaitEvents(4));
    }

    @Test
    public void overlayDrawsWithItsDrawer() {
        OverlayView overlay = new OverlayView(activity);
        // draw hands the canvas to the drawer, which records one entry.
        overlay.setDrawer(canvas -> events.add("drawn"));
        overlay.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(Collections.singletonList("drawn"), events);
    }

    @Test
    public void deliversTouchesUnlessBlocked() throws Exception {
        attach();
        awaitEvents(3);
        // Down at 0 ms and up at 10 ms at the same point; their masked actions are 0 and 1.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0);
        assertTrue(view.dispatchTouchEvent(down));
        view.dispatchTouchEvent(up);
        assertEquals(Arrays.asList("touch 0", "touch 1"), awaitEvents(2));

        view.setTouchesBlocked(true);
        // A blocked touch still reports as handled, but the listener receives nothing.
        assertTrue(view.dispatchTouchEvent(down));
        assertTrue(awaitEvents(0).isEmpty());
    }
}
