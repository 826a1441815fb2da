/*
 * Turns touch events into stroke start, move, end and cancel calls for one tracked pointer. Each
 * event updates the state machine and measures velocity in millimetres per millisecond from the
 * previous event. When history recording is on, the event's batched samples are copied into a
 * reusable PointF array passed with each move. Non-stylus pressure is sent as -1.
 */
package com.renlenex.draw.engine.gesture;

import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.DEFAULT;
import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.HANDLING;
import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.POSSIBLE;
import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.PRE_HANDLING;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.Vector2;

import junit.framework.Assert;

/**
 * StrokeGestureDetector recognizes a stroke gesture, like a motion stroke of a drawing tool.
 * After touch down the detector is at the POSSIBLE state and waits until the pointer has moved
 * by at least the slop and the hold delay has passed; then it moves to PRE_HANDLING and starts
 * the stroke. It moves to HANDLING once the pointer has moved by twice the slop and the hold
 * delay has passed since touch down. A stylus touch starts handling right away.
 */
public class StrokeGestureDetector extends GestureDetector {
    public interface StrokeListener {
        void onStart(float x, float y, float pressure);

        void onMove(float x, float y, float velocity, float pressure, PointF[] history, int historySize);

        void onEnd();
        void onCancel();
    }

    private final float density;
    private final float pixelsPerInch;
    private StrokeListener listener;
    /**
     * Id of the pointer that went down first; later events read coordinates from it.
     */
    private int pointerId;
    private float downX, downY;
    private long downTime;
    private float downPressure;
    private float lastX, lastY;
    private long lastTime;
    /**
     * Distance in pixels needed to leave POSSIBLE; it defaults to 10 * density, and setSlop keeps
     * handlingSlop at twice it.
     */
    private float slop;

    private float handlingSlop;
    private boolean recordHistory;
    private Vector2 velocity;

    private PointF[] history;

    /**
     * Minimum time since touch down, in ms, before either slop check can pass.
     */
    private long holdDelay = 50; // in ms

    public StrokeGestureDetector(StrokeListener listener, float density) {
        Assert.assertNotNull(listener);
        this.density = density;
        this.pixelsPerInch = DisplayMetrics.DENSITY_DEFAULT * density;
        this.listener = listener;
        setSlop(10 * density);
        recordHistory = true;
        velocity = new Vector2();
        // Starts with 20 empty slots; ensureHistory fills them before the first write.
        history = new PointF[20];
    }

    public void setSlop(float slop) {
        this.slop = slop;
        handlingSlop = 2 * slop;
    }

    public void setRecordHistory(boolean recordHistory) {
        this.recordHistory = recordHistory;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int count = event.getPointerCount();
        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        // The tracked pointer's index, or index 0 when that id is not in this event.
        int pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex == MotionEvent.INVALID_POINTER_ID) {
            pointerIndex = 0;
        }
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);
        final long t = event.getEventTime();
        float pressure = event.getPressure(pointerIndex);
        // -1 marks a finger or any other non-stylus tool, whose pressure is not passed on.
        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
        {
            pressure = -1.0f;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downTime = t;
                downPressure = pressure;
                lastX = x;
                lastY = y;
                lastTime = t;
                pointerId = event.getPointerId(0);
                // Only DEFAULT moves to POSSIBLE, so a detector that a group made DISABLED during
                // this down ignores the rest of the touch.
                if (state == DEFAULT) {
                    state = POSSIBLE;
                }
                // A stylus skips waiting for hold delay and slop and starts the stroke right away
                if (state == POSSIBLE && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                    state = HANDLING;
                    listener.onStart(downX, downY, event.getPressure());
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (state == POSSIBLE) {
                    // a second pointer rules the stroke out
                    state = DEFAULT;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (state == HANDLING || state == PRE_HANDLING) {
                    // Velocity is taken against lastX, lastY and lastTime from the previous event.
                    computeVelocity(x, y, t, velocity);
                    final int steps = event.getHistorySize();
                    // History goes out only when recording is on and the event batched samples;
                    // otherwise onMove gets null and 0.
                    if (recordHistory && steps > 0) {
                        ensureHistory(steps);
                        for (int i = 0 ; i < steps ; i++) {
                            history[i].set(event.getHistoricalX(i), event.getHistoricalY(i));
                        }
                        listener.onMove(x, y, velocity.len(), pressure, history, steps);
                    }
                    else {
                        listener.onMove(x, y, velocity.len(), pressure, null, 0);
                    }
                    if (state == PRE_HANDLING)
                    {
                        // Here the hold delay counts from downTime stored at ACTION_DOWN; reaching
                        // HANDLING is the state a default GestureGroup waits for to disable its
                        // members.
                        if (Geom.distance(downX, downY, x, y) >= handlingSlop && event.getEventTime() - downTime >= holdDelay) {
                            state = HANDLING;
                        }
                    }
                } else if (state == POSSIBLE) {
                    if (Geom.distance(downX, downY, x, y) >= slop && event.getEventTime() - event.getDownTime() >= holdDelay) {
                        state = PRE_HANDLING;
                        listener.onStart(downX, downY, pressure);
                        // Sends the current point right after onStart, so the listener gets the
                        // point that crossed the slop.
                        notifyMove(x, y, t, pressure);
                    }
                }
                // Updated on every move, even when no stroke runs, so the next velocity measures
                // only from the latest event.
                lastX = x;
                lastY = y;
                lastTime = t;
                break;
            case MotionEvent.ACTION_UP:
                if (state ==HANDLING || state ==PRE_HANDLING) {
                    listener.onEnd();
                }
                state = DEFAULT;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Called on every cancel, even when no stroke was started.
                listener.onCancel();
                state = DEFAULT;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The tracked pointer lifting ends a started stroke; the fingers left down are not
                // followed.
                if (id == pointerId && (state == HANDLING || state == PRE_HANDLING)) {
                    state = DEFAULT;
                    listener.onEnd();
                }
                break;
        }
    }

    private void notifyMove(float x, float y, long t, float pressure) {
        computeVelocity(x, y, t, velocity);
        lastX = x;
        lastY = y;
        lastTime = t;
        listener.onMove(x, y, velocity.len(), pressure, null, 0);
    }

    /**
     * Converts pixel deltas to mm and divides by the elapsed ms: at 320 pixels per inch, 64 pixels
     * in 10 ms is 5.08 mm, giving 0.508 mm/ms. A zero interval counts as 1 ms, which avoids
     * dividing by zero.
     */
    private void computeVelocity(float x, float y, long t, Vector2 velocity) {
        float dx = x - lastX;
        float dy = y - lastY;
        float mmx = dx * 25.4f / pixelsPerInch;
        float mmy = dy * 25.4f / pixelsPerInch;
        long delta = Math.max(t - lastTime, 1L);
        velocity.set(mmx / delta, mmy / delta);
    }

    /**
     * Grows the array only when a batch has more samples than slots, then puts a new PointF in
     * every slot, so no slot is null when written.
     */
    private void ensureHistory(int steps) {
        if (history == null || history.length < steps) {
            history = new PointF[steps];
        }
        for (int i = 0 ; i < history.length ; i++) {
            history[i] = new PointF();
        }

    }

}
