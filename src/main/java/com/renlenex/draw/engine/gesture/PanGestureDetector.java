/*
 * Detects a pan made with at least requiredPointers fingers and reports the average position of
 * the tracked pointers to a PanListener. onTouchEvent keeps one TrackedPointer per finger down. It
 * moves the inherited state from DEFAULT to POSSIBLE once enough fingers are down, then to
 * HANDLING once the centroid has moved threshold away from where it started. computeCentroid and
 * updatePointerPositions both work on that list. The released flag decides which finger lift ends
 * the pan.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.util.Geom;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class PanGestureDetector extends GestureDetector {

  private final int requiredPointers;
  /**
   * Pointers in the order they went down; an entry is removed by pointer id on lift, and the list
   * is cleared on ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
   */
  private       List<TrackedPointer> pointers;
  private PanListener listener;
  private float threshold;
  /**
   * Scratch point reused by every computeCentroid call, so its value changes on the next call, and
   * so does any PointF handed to the listener; listeners must copy what they keep.
   */
  private PointF centroid;
  /**
   * Copied from centroid, not aliased to it, when the pointer count reaches requiredPointers, so
   * later centroid updates do not move it.
   */
  private PointF startCentroid;

  public PanGestureDetector(int requiredPointers, PanListener listener, float threshold) {
    Assert.assertNotNull(listener);
    this.requiredPointers = requiredPointers;
    this.listener = listener;
    // The constructor stores ten times the given distance, while setThreshold stores its argument
    // as given.
    this.threshold = threshold * 10;

    pointers = new ArrayList<>();

    this.centroid = new PointF();
    this.startCentroid = new PointF();
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  @Override public void onTouchEvent(MotionEvent motionEvent) {
    int action = motionEvent.getActionMasked();
    int touchIndex = motionEvent.getActionIndex();
    int pointerId = motionEvent.getPointerId(touchIndex);
    int toRemove;

    switch (action) {
      case (MotionEvent.ACTION_DOWN):
        pointers.clear();
        state = GestureDetectorState.DEFAULT;
        // falls through: the first pointer is tracked like any further one
      case (MotionEvent.ACTION_POINTER_DOWN):
        TrackedPointer newPointer = new TrackedPointer(pointerId);
        // Lifting a pointer marked released resets the state to DEFAULT, and calls onEnd if a pan
        // was under way. Only pointers added during HANDLING start unreleased.
        newPointer.released = state != GestureDetectorState.HANDLING;
        pointers.add(newPointer);
        if (pointers.size() >= requiredPointers) {
          state = GestureDetectorState.POSSIBLE;
          updatePointerPositions(motionEvent);
          startCentroid.set(computeCentroid());
          // A threshold of 0 is crossed at once, so the pan starts where the pointers are down.
          if (threshold <= 0) {
            state = GestureDetectorState.HANDLING;
            listener.onStart(startCentroid);
          }
        }

        break;

      case (MotionEvent.ACTION_UP):
      case (MotionEvent.ACTION_CANCEL):
        if (state == GestureDetectorState.HANDLING) {
          listener.onEnd();
        }
        state = GestureDetectorState.DEFAULT;
        pointers.clear();

        break;

      case (MotionEvent.ACTION_MOVE):
        if (state == GestureDetectorState.POSSIBLE) {
          updatePointerPositions(motionEvent);

          PointF current = computeCentroid();
          // With threshold 10 and fingers starting at (0,0) and (20,0), the start centroid is
          // (10,0); moving both 6 right and 8 down gives (16,8), exactly 10 away, so the pan
          // starts.
          if (Geom.distance(startCentroid, current) >= threshold) {
            state = GestureDetectorState.HANDLING;
            listener.onStart(current);
          }
        } else if (state == GestureDetectorState.HANDLING) {
          updatePointerPositions(motionEvent);
          listener.onMove(computeCentroid());
        }

        break;

      case (MotionEvent.ACTION_POINTER_UP):
        toRemove = -1;
        for (int i = 0; i < pointers.size(); ++i) {
          if (pointers.get(i).pointerId == pointerId) {
            toRemove = i;
          }
        }
        if (toRemove != -1) {
          TrackedPointer removed = pointers.remove(toRemove);
          if (removed.released) {
            if (state == GestureDetectorState.HANDLING) {
              listener.onEnd();
            }
            state = GestureDetectorState.DEFAULT;
          }
          // After each lift the first still-unreleased pointer is marked released, so a pointer
          // added during HANDLING can end the pan only after an earlier lift has marked it.
          releaseOnePointer();
        }

        if (pointers.size() >= requiredPointers) {
          state = GestureDetectorState.POSSIBLE;
        }

        break;
    }
  }

  private PointF computeCentroid() {
    centroid.set(0f, 0f);
    for (TrackedPointer pointer : pointers) {
      // Each coordinate is divided by the count before summing, so pointers at (0,0) and (10,20)
      // give (5,10); an empty list leaves (0,0).
      centroid.x += pointer.position.x / pointers.size();
      centroid.y += pointer.position.y / pointers.size();
    }
    return centroid;
  }

  private void updatePointerPositions(MotionEvent motionEvent) {
    for (TrackedPointer pointer : pointers) {
      // A tracked pointer missing from this event keeps its last position.
      int index = motionEvent.findPointerIndex(pointer.pointerId);
      if (index >= 0 && index < motionEvent.getPointerCount()) {
        pointer.position.set(motionEvent.getX(index), motionEvent.getY(index));
      }
    }
  }

  private void releaseOnePointer() {
    for (TrackedPointer pointer : pointers) {
      if (!pointer.released) {
        pointer.released = true;
        break;
      }
    }
  }

  public interface PanListener {
    void onEnd();

    void onStart(PointF point);

    void onMove(PointF point);
  }

  private static class TrackedPointer {
    final int        pointerId;
    final PointF     position;
    boolean released;

    public TrackedPointer(int pointerId) {
      this.pointerId = pointerId;
      this.position = new PointF();
      this.released = false;
    }
  }
}
