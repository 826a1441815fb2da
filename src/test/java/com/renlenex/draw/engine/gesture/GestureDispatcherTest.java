/*
 * Sends built MotionEvents through a GestureDispatcher and through single detectors, and asserts
 * which listener calls happen and in what order. setUp registers tap, three-finger tap,
 * long-press, pan and two-finger detectors with one density, then joins them in groups. The
 * twoFingerPan test shows that when one detector in a group starts, the others are DISABLED.
 * Listeners append text to the shared log, and the assertions compare the whole sequence. Timed
 * behaviour such as the long press runs only while idle advances the Robolectric main looper. So
 * events must be sent with increasing times and idled in between where a timeout matters.
 */
package com.renlenex.draw.engine.gesture;

import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.DISABLED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureDispatcherTest {

    /**
     * Every listener appends here, so a test's final assertion checks both which gestures fired
     * and their order.
     */
    private final List<String> log = new ArrayList<>();
    private GestureDispatcher dispatcher;
    private TapDetector tap;
    private TapDetector tap3;
    /**
     * Kept between calls because every event of a gesture must carry the time of its ACTION_DOWN.
     */
    private long downTime;

    /** The camera-mode detectors and groups as the engine joins them, at density 1. */
    @Before
    public void setUp() {
        tap = new TapDetector((x, y) -> log.add("tap " + x + "," + y));
        tap3 = new TapDetector((x, y) -> log.add("tap3 " + x + "," + y));
        // This detector fires only for three fingers, so the one-finger tap and it can react to
        // the same touches.
        tap3.setRequiredPointers(3);
        LongPressDetector press = new LongPressDetector((x, y) -> log.add("long " + x + "," + y), 1f);
        PanGestureDetector pan = new PanGestureDetector(2, new PanGestureDetector.PanListener() {
            public void onEnd() { }
            public void onStart(PointF p) { log.add("pan " + p.x + "," + p.y); }
            public void onMove(PointF p) { log.add("panMove " + p.x + "," + p.y); }
        }, 1f);
        TwoFingerDetector two = new TwoFingerDetector(new TwoFingerDetector.TwoFingerListener() {
            public void onStart(PointF a, PointF b) { log.add("two"); }
            public void onPointsChanged(PointF a, PointF b) { }
            public void onMove(PointF a, PointF b) { }
            public void onEnd() { }
        }, 1f);
        dispatcher = new GestureDispatcher();
        // Every detector is registered before any group that names it is added.
        for (GestureDetector d : new GestureDetector[]{tap, press, pan, tap3, two}) {
            dispatcher.addDetector(d);
        }
        // A detector may appear in several groups; once pan or the two-finger detector starts, the
        // taps in its groups end up DISABLED.
        dispatcher.addGroup(new GestureGroup(tap, pan, two, tap3));
        dispatcher.addGroup(new GestureGroup(pan, tap, tap3));
        dispatcher.addGroup(new GestureGroup(two, tap, tap3));
        dispatcher.addGroup(new GestureGroup(press, tap, pan, two, tap3));
    }

    /** Finger pointers 0..n-1 at x,y pairs; index: the pointer the action is about. */
    private void send(GestureDispatcher d, long t, int action, int index, float... xy) {
        // Passing null ids numbers the pointers 0..n-1 in the order their coordinates are given.
        d.dispatch(event(t, action, index, null, xy));
    }

    /** Fingers with the given pointer ids (null: 0..n-1) at x,y pairs. */
    private MotionEvent event(long t, int action, int index, int[] ids, float... xy) {
        // Only ACTION_DOWN sets the down time; later events reuse it, so each gesture must begin
        // with ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) downTime = t;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids == null ? i : ids[i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        // The pointer index goes into the action's upper bits. For example, ACTION_POINTER_UP for
        // index 2 becomes 6 | (2 << 8). Precision is 1 and the source is the touchscreen.
        return MotionEvent.obtain(downTime, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running delayed tasks such as long-press timeouts that
        // are due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapsAndLongPress() {
        send(dispatcher, 0, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // Down and up 100 ms apart at the same spot: one tap at (100,100).
        send(dispatcher, 100, MotionEvent.ACTION_UP, 0, 100, 100);
        idle(1000);
        // Too slow: released after the 300 ms limit.
        send(dispatcher, 2000, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // Held 400 ms, so no tap.
        send(dispatcher, 2400, MotionEvent.ACTION_UP, 0, 100, 100);
        // Three fingers: the one-finger tap aborts, the three-finger tap gives the centroid.
        send(dispatcher, 3000, MotionEvent.ACTION_DOWN, 0, 10, 10);
        // The three-finger tap reports the centroid: x (10 + 40 + 70) / 3 = 40, y 10.
        send(dispatcher, 3010, MotionEvent.ACTION_POINTER_DOWN, 1, 10, 10, 40, 10);
        send(dispatcher, 3020, MotionEvent.ACTION_POINTER_DOWN, 2, 10, 10, 40, 10, 70, 10);
        send(dispatcher, 3100, MotionEvent.ACTION_POINTER_UP, 2, 10, 10, 40, 10, 70, 10);
        send(dispatcher, 3110, MotionEvent.ACTION_POINTER_UP, 1, 10, 10, 40, 10);
        send(dispatcher, 3120, MotionEvent.ACTION_UP, 0, 10, 10);
        // Held 800 ms: a long press; moved 2 mm or more: none.
        send(dispatcher, 5000, MotionEvent.ACTION_DOWN, 0, 50, 60);
        // The long press fires during this idle, before the finger lifts at 5900.
        idle(800);
        send(dispatcher, 5900, MotionEvent.ACTION_UP, 0, 50, 60);
        send(dispatcher, 7000, MotionEvent.ACTION_DOWN, 0, 50, 60);
        // A 40 px move at density 1 (160 ppi) is about 6.4 mm, well over the 2 mm limit, so the
        // timer gives no long press.
        send(dispatcher, 7050, MotionEvent.ACTION_MOVE, 0, 50, 100);
        idle(1000);
        // No entry for the 400 ms hold, the one-finger part of the three-finger touch, or the
        // moved press.
        assertEquals(Arrays.asList("tap 100.0,100.0", "tap3 40.0,10.0", "long 50.0,60.0"), log);
    }

    @Test
    public void twoFingerPanDisablesTaps() {
        send(dispatcher, 0, MotionEvent.ACTION_DOWN, 0, 100, 100);
        send(dispatcher, 10, MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 200, 100);
        // Centroid moves 8 px, under the 10 px threshold; both fingers together 16 px, under 20.
        send(dispatcher, 20, MotionEvent.ACTION_MOVE, 0, 108, 100, 208, 100);
        assertEquals(0, log.size());
        // The centroid moves from 150 to 180, 30 px, which passes the pan threshold; pan starts
        // there and the two-finger detector starts after it.
        send(dispatcher, 30, MotionEvent.ACTION_MOVE, 0, 130, 100, 230, 100);
        // A further 10 px gives a move at centroid 190.
        send(dispatcher, 40, MotionEvent.ACTION_MOVE, 0, 140, 100, 240, 100);
        assertEquals(Arrays.asList("pan 180.0,100.0", "two", "panMove 190.0,100.0"), log);
        // Both taps share groups with pan and two, so their starting left the taps disabled.
        assertEquals(DISABLED, tap.state);
        assertEquals(DISABLED, tap3.state);
    }

    @Test
    public void strokeStartsAfterSlopAndHoldAndEnds() {
        List<Float> speeds = new ArrayList<>();
        StrokeGestureDetector stroke = new StrokeGestureDetector(new StrokeGestureDetector.StrokeListener() {
            public void onStart(float x, float y, float p) { log.add("start " + x + "," + y + " " + p); }
            public void onMove(float x, float y, float v, float p, PointF[] h, int n) { log.add("move " + x); speeds.add(v); }
            public void onEnd() { log.add("end"); }
            public void onCancel() { log.add("cancel"); }
        }, 1f);
        GestureDispatcher d = new GestureDispatcher();
        d.addDetector(stroke);
        d.addDetector(tap);
        // This group is given the PRE_HANDLING state along with the stroke and tap detectors.
        d.addGroup(new GestureGroup(GestureDetector.GestureDetectorState.PRE_HANDLING, stroke, tap));
        // A second finger while still possible rules the stroke out.
        send(d, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // A second finger arrives while the stroke has not started yet.
        send(d, 5, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 0, 50, 0);
        send(d, 60, MotionEvent.ACTION_MOVE, 0, 30, 0, 80, 0);
        send(d, 70, MotionEvent.ACTION_UP, 0, 30, 0);
        // Neither the stroke nor the one-finger tap reports anything for the two-finger touch.
        assertEquals(0, log.size());
        // Slop is 10 px: the move to 5 is too short, the one to 15 starts at the down point.
        send(d, 1000, MotionEvent.ACTION_DOWN, 0, 0, 0);
        send(d, 1060, MotionEvent.ACTION_MOVE, 0, 5, 0);
        // 15 px passes the 10 px slop. The stroke starts at the down point (0,0), with its first
        // move at 15.
        send(d, 1070, MotionEvent.ACTION_MOVE, 0, 15, 0);
        assertEquals(DISABLED, tap.state);
        // Still under the tap slop, but the disabled tap does not fire on release.
        send(d, 1080, MotionEvent.ACTION_MOVE, 0, 19, 0);
        send(d, 1090, MotionEvent.ACTION_UP, 0, 19, 0);
        assertEquals(Arrays.asList("start 0.0,0.0 -1.0", "move 15.0", "move 19.0", "end"), log);
        // Velocity in mm/ms at 160 ppi: 10 px in 10 ms = 0.15875, 4 px = 0.0635.
        assertEquals(0.15875f, speeds.get(0), 1e-5f);
        assertEquals(0.0635f, speeds.get(1), 1e-5f);

        // Started, then the drawing finger lifts while a second one stays: the stroke ends there.
        log.clear();
        send(d, 2000, MotionEvent.ACTION_DOWN, 0, 0, 0);
        send(d, 2060, MotionEvent.ACTION_MOVE, 0, 15, 0);
        send(d, 2070, MotionEvent.ACTION_POINTER_DOWN, 1, 15, 0, 100, 0);
        // Pointer index 0, the drawing finger, lifts while id 1 stays down.
        send(d, 2080, MotionEvent.ACTION_POINTER_UP, 0, 15, 0, 100, 0);
        // The remaining finger is id 1 at index 0, so ids are given explicitly; its later move and
        // up add nothing to the log.
        d.dispatch(event(2090, MotionEvent.ACTION_MOVE, 0, new int[]{1}, 100, 0));
        d.dispatch(event(2100, MotionEvent.ACTION_UP, 0, new int[]{1}, 100, 0));
        assertEquals(Arrays.asList("start 0.0,0.0 -1.0", "move 15.0", "end"), log);
    }

    @Test
    public void panEndsOnCancelAndTwoFingersFollowTheFingersLeftDown() {
        PanGestureDetector pan = new PanGestureDetector(2, new PanGestureDetector.PanListener() {
            public void onEnd() { log.add("pan end"); }
            public void onStart(PointF p) { log.add("pan"); }
            public void onMove(PointF p) { }
        }, 0f);
        pan.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 0, null, 0, 0));
        pan.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN, 1, null, 0, 0, 10, 0));
        // The pan had started by the time of the cancel, and ACTION_CANCEL still gives it an end
        // call.
        pan.onTouchEvent(event(20, MotionEvent.ACTION_CANCEL, 0, null, 0, 0, 10, 0));
        assertEquals(Arrays.asList("pan", "pan end"), log);

        // Four fingers down; the second lifts, then the one that took its place (id 3, index 2).
        log.clear();
        TwoFingerDetector two = new TwoFingerDetector(new TwoFingerDetector.TwoFingerListener() {
            public void onStart(PointF a, PointF b) { log.add("start " + a.x + "," + b.x); }
            public void onPointsChanged(PointF a, PointF b) { log.add("changed " + a.x + "," + b.x); }
            public void onMove(PointF a, PointF b) { }
            public void onEnd() { }
        }, 0f);
        two.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 0, null, 0, 0));
        two.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN, 1, null, 0, 0, 10, 0));
        two.onTouchEvent(event(20, MotionEvent.ACTION_POINTER_DOWN, 2, null, 0, 0, 10, 0, 20, 0));
        two.onTouchEvent(event(30, MotionEvent.ACTION_POINTER_DOWN, 3, null, 0, 0, 10, 0, 20, 0, 30, 0));
        two.onTouchEvent(event(40, MotionEvent.ACTION_POINTER_UP, 1, null, 0, 0, 10, 0, 20, 0, 30, 0));
        // After id 1 left, the pointers are ids 0, 2 and 3, so id 3, x 30, is now at index 2.
        two.onTouchEvent(event(50, MotionEvent.ACTION_POINTER_UP, 2, new int[]{0, 2, 3}, 0, 0, 20, 0, 30, 0));
        // After id 3 lifts, the pair is rebuilt from the fingers still down, ids 0 and 2 at x 0
        // and 20.
        assertEquals(Arrays.asList("start 0.0,10.0", "changed 0.0,10.0", "start 0.0,30.0",
                "changed 0.0,30.0", "start 0.0,20.0"), log);
    }

    @Test
    public void twoFingerDoubleTap() {
        TapDetector doubleTap = new TapDetector((x, y) -> log.add("tap " + x + "," + y));
        doubleTap.setRequiredPointers(2);
        doubleTap.setRequiredTaps(2);
        // Two two-finger taps 200 ms apart, each lasting 60 ms.
        for (long t : new long[]{0, 200}) {
            doubleTap.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 0, null, 10, 10));
            doubleTap.onTouchEvent(event(t + 10, MotionEvent.ACTION_POINTER_DOWN, 1, null, 10, 10, 30, 10));
            doubleTap.onTouchEvent(event(t + 50, MotionEvent.ACTION_POINTER_UP, 1, null, 10, 10, 30, 10));
            doubleTap.onTouchEvent(event(t + 60, MotionEvent.ACTION_UP, 0, null, 10, 10));
        }
        // Only the second tap completes the gesture, reporting the centroid of x 10 and x 30:
        // (20,10).
        assertEquals(Arrays.asList("tap 20.0,10.0"), log);
    }
}
