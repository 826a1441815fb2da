/*
 * Tracks a single pointer once the detector is armed. After an armed touch down, the first move
 * captures pointer 0 and reports onStart. Further moves report that pointer's position through a
 * reused PointF until it lifts. Unarmed, a touch goes no further than DEFAULT.
 */
package com.renlenex.draw.engine.gesture;

import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.DEFAULT;
import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.HANDLING;
import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.PRE_HANDLING;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TouchPointDetector extends GestureDetector {
    /**
     * Reused for every callback, so a listener has to copy it to keep a position.
     */
    private PointF point;
    private TouchPointListener listener;
    /**
     * Stays as set across touches; only setArmed changes it.
     */
    private boolean armed;
    private int pointerId;

    public TouchPointDetector() {
        point = new PointF();
    }

    public void setListener(TouchPointListener listener) {
        this.listener = listener;
    }

    public void setArmed(boolean armed)
    {
        this.armed = armed;
        // The state becomes PRE_HANDLING whether armed is true or false.
        state = PRE_HANDLING;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int id = event.getPointerId(event.getActionIndex());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (armed) {
                    state = PRE_HANDLING;
                    // transition to handling state will be done upon first
                    // move action
                }
                else
                {
                    state = DEFAULT;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (state == PRE_HANDLING && armed) {
                    state = HANDLING;
                    pointerId = event.getPointerId(0);
                    point.set(event.getX(0), event.getY(0));
                    listener.onStart(point);
                } else if (state == HANDLING) {
                    final int index = event.findPointerIndex(pointerId);
                    // findPointerIndex gives -1 when the tracked pointer is gone, so no move is
                    // reported then.
                    if (index < event.getPointerCount() && index >= 0) {
                        point.set(event.getX(index), event.getY(index));
                        listener.onMove(point);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (state == HANDLING || state == PRE_HANDLING)
                {
                    // onEnd also fires when the touch lifted before any move, with no onStart
                    // before it.
                    listener.onEnd();
                }
                state = DEFAULT;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // pointerId keeps its old value, 0 at first, until a move captures a pointer.
                if (id == pointerId) {
                    if (state == HANDLING || state == PRE_HANDLING)
                    {
                        listener.onEnd();
                    }
                    state = DEFAULT;
                }
                break;

        }
    }

    public interface TouchPointListener {
        void onStart(PointF point);

        void onMove(PointF point);

        void onEnd();
    }
}
