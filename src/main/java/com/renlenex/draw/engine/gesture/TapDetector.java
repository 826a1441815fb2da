/*
 * Counts taps made with requiredPointers fingers and calls TapListener.onTap with the centroid of
 * the down positions once requiredTaps taps are counted. onTouchEvent records a TouchSample for
 * each finger down. It drops the sequence if too many fingers land or any tracked finger strays
 * slop or more from its down position. A tap counts on the lift when the touch lasted no longer
 * than timeoutMillis. The inherited state stays POSSIBLE between taps, so the count carries over
 * to the next ACTION_DOWN.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class TapDetector extends GestureDetector {

  final TapListener listener;

  /**
   * Maximum time between the down event and the release for the touch to count as a tap.
   */
  private long timeoutMillis;

  /**
   * This is the maximum allowed movement of touch points during a tap.
   */
  private  float                slop;
  /**
   * Number of taps counted so far in the current sequence.
   */
  int                  tapCount;
  /**
   * Reused output for computeCentroid; its coordinates reach onTap as plain floats.
   */
  private PointF                tapCenter = new PointF();
  /**
   * Down positions of the fingers in the current tap, one per pointer id; emptied when a tap is
   * counted or the sequence is dropped.
   */
  private List<TouchSample>     touches;
  private int requiredTaps;
  private int requiredPointers;

  /**
   * Constructor using reasonable defaults
   *
   * @param listener the tap detector listener
   */
  public TapDetector(TapDetector.TapListener listener) {
    // Defaults to a 300 ms timeout and a slop of 20 in event coordinates, needing one tap with one
    // finger.
    this(listener, 300, 20);
  }

  public TapDetector(TapDetector.TapListener listener, long timeoutMillis, float slop) {
    assert listener != null;
    this.listener = listener;

    this.touches = new ArrayList<>();
    this.timeoutMillis = timeoutMillis;
    this.slop = slop;

    requiredTaps = 1;
    requiredPointers = 1;
  }

  public void setRequiredTaps(int count) {
    Assert.assertTrue("Tap count must be > 0", count > 0);
    this.requiredTaps = count;
  }

  public void setRequiredPointers(int count) {
    Assert.assertTrue("Tap pointer must be > 0", count > 0);
    this.requiredPointers = count;
  }

  @Override public void onTouchEvent(MotionEvent touchEvent) {
    TouchSample sampleToRemove = null;
    int index = touchEvent.getActionIndex();
    int action = touchEvent.getActionMasked();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // Only a fresh sequence resets the count. After a counted tap short of requiredTaps the
        // state stays POSSIBLE, so with requiredTaps 2 the first tap leaves tapCount at 1 and the
        // second lift reaches 2 and fires onTap.
        if (state == GestureDetectorState.DEFAULT) {
          tapCount = 0;
        }
        touches.clear();
        touches
            .add(new TouchSample(touchEvent.getX(), touchEvent.getY(),
                                 touchEvent.getPointerId(index)));
        state = GestureDetectorState.POSSIBLE;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // getPointerCount includes the finger just landing, so with requiredPointers 2 a third
        // finger drops the whole sequence.
        if (touchEvent.getPointerCount() > requiredPointers) {
          tapCount = 0;
          state = GestureDetectorState.DEFAULT;
          touches.clear();
          break;
        }

        // Samples are added only while a tap is possible, so a finger landing after the sequence
        // was dropped is not tracked.
        if (state == GestureDetectorState.POSSIBLE) {
          float localX = touchEvent.getX(index);
          float localY = touchEvent.getY(index);
          touches.add(new TouchSample(localX, localY, touchEvent.getPointerId(index)));
        }
        break;
      case MotionEvent.ACTION_MOVE:
        boolean invalidate = false;
        for (TouchSample sample : touches) {
          index = touchEvent.findPointerIndex(sample.pointerId);
          if (index == -1) {
            continue;
          }
          float localX = touchEvent.getX(index);
          float localY = touchEvent.getY(index);
          // The test is inclusive: with slop 20, a move from (100,100) to (112,116) is exactly 20
          // away and drops the sequence.
          if (Math.hypot(localX - sample.x, localY - sample.y) >= slop) {
            invalidate = true;
            break;
          }
        }

        if (invalidate) {
          state = GestureDetectorState.DEFAULT;
          tapCount = 0;
          touches.clear();
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // This check runs before the lifting pointer's sample is removed, so only the first
        // pointer to lift can count. A counted tap clears the samples, so the later lifts of the
        // same gesture keep tapCount; a lift that finds fewer samples otherwise resets it.
        if (touches.size() == requiredPointers && state == GestureDetectorState.POSSIBLE) {
          long eventTime = touchEvent.getEventTime();
          long downTime = touchEvent.getDownTime();
          // getDownTime is the first finger's down time, so for a multi-finger tap the timeout
          // runs from the first finger; nothing limits the gap between separate taps.
          if ((eventTime - downTime) <= timeoutMillis) {
            tapCount++;
            if (tapCount == requiredTaps) {
              state = GestureDetectorState.DEFAULT;
              computeCentroid(touches, tapCenter);
              listener.onTap(tapCenter.x, tapCenter.y);
              tapCount = 0;
            }
          } else {
            tapCount = 0;
          }
          touches.clear();
        } else if (!touches.isEmpty()) {
          tapCount = 0;
          touches.clear();
        }
        for (TouchSample t : touches) {
          if (t.pointerId == touchEvent.getPointerId(index)) {
            sampleToRemove = t;
          }
        }

        if (sampleToRemove != null) {
          touches.remove(sampleToRemove);
        }

        if (action == MotionEvent.ACTION_UP) {
          touches.clear();
        }
        break;

      case MotionEvent.ACTION_CANCEL:
        // A cancelled gesture counts toward no tap sequence.
        state = GestureDetectorState.DEFAULT;
        tapCount = 0;
        for (TouchSample t : touches) {
          if (t.pointerId == touchEvent.getPointerId(index)) {
            sampleToRemove = t;
          }
        }

        if (sampleToRemove != null) {
          touches.remove(sampleToRemove);
        }

        break;
    }
  }

  /**
   * Plain mean of the samples, so (10,10) and (30,50) give (20,30). It is only called when touches
   * holds requiredPointers samples, a count kept above 0, so the division always has a non-zero
   * count.
   */
  private void computeCentroid(List<TouchSample> touches, PointF centroid) {
    centroid.set(0f, 0f);
    for (TouchSample t : touches) {
    	centroid.x += t.x;
    	centroid.y += t.y;
    }
  	centroid.x/=touches.size();
  	centroid.y/=touches.size();
  }

  public interface TapListener {
    void onTap(float x, float y);
  }

  private static class TouchSample {
    /**
     * Position where the finger went down, used as the origin of the slop test.
     */
    float x, y;
    int pointerId;

    public TouchSample(float x, float y, int pointerId) {
      this.x = x;
      this.y = y;
      this.pointerId = pointerId;
    }
  }
}
