/*
 * Reports a finger held still for 800 ms. Touch down posts a delayed runnable on the creating
 * thread's looper. Moving more than 2 mm, lifting or any other event removes the runnable before
 * it runs.
 */
package com.renlenex.draw.engine.gesture;

import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.DEFAULT;
import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.POSSIBLE;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class LongPressDetector extends GestureDetector {
    private final LongPressListener listener;
    private final float pixelsPerInch;
    private PointF downPoint;
    private Handler handler = null;
    private Runnable pressRunnable = null;

    public interface LongPressListener {
        void onLongPress(float x, float y);
    }

    public LongPressDetector(LongPressListener listener, float density) {
        assert listener != null;
        this.listener = listener;
        downPoint = new PointF();
        // DENSITY_DEFAULT is 160, so density 2 gives 320 pixels per inch.
        pixelsPerInch = DisplayMetrics.DENSITY_DEFAULT * density;
        // The constructor needs a thread with a Looper; the long-press callback runs on that
        // thread.
        handler = new Handler(Looper.myLooper());
        pressRunnable = new Runnable() {

            @Override
            public void run() {
                LongPressDetector.this.listener.onLongPress(downPoint.x, downPoint.y);
            }
        };
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        final int index = event.getActionIndex();
        final float x = event.getX(index);
        final float y = event.getY(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only finger touches start a press; a stylus touch leaves the state unchanged.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                    downPoint.set(x, y);
                    handler.postDelayed(pressRunnable, 800);
                    state = POSSIBLE;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (state == POSSIBLE) {
                    final float dx = Math.abs(x - downPoint.x);
                    final float dy = Math.abs(y - downPoint.y);
                    // Distance in mm: at 320 pixels per inch, 30 pixels is 30 * 25.4 / 320 ≈ 2.38
                    // mm, which cancels the press.
                    if ((float) Math.hypot(dx, dy) * 25.4f / pixelsPerInch > 2) {
                        cancelPress();
                        state = DEFAULT;
                    }
                } else {
                    // Outside POSSIBLE, including DISABLED, any move drops the pending press.
                    cancelPress();
                }
                break;


            default:
                cancelPress();
                state = DEFAULT;
                break;
        }
    }

    private void cancelPress() {
        handler.removeCallbacks(pressRunnable);
    }
}
