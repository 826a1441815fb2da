/*
 * Tracks a two-finger gesture and reports the positions of the two followed fingers to a
 * TwoFingerListener. onTouchEvent takes the first finger down as primaryId and the next as
 * secondaryId. It moves from DEFAULT to POSSIBLE on the second finger, and to HANDLING once the
 * two fingers have moved threshold in total. updatePoints copies the current coordinates of both
 * ids into point1 and point2, calling ensureIndices first so that a followed id no longer in the
 * event is replaced through findPointerExcluding.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.util.Geom;

/**
 * Follows two fingers by pointer id (primaryId and secondaryId) and reports their positions as
 * point1 and point2.
 */
public class TwoFingerDetector extends GestureDetector {

  private TwoFingerListener listener;

  private int primaryId;
  private int secondaryId;

  /**
   * point1 and point2 are the very objects passed to the listener and are overwritten on every
   * update, so listeners must copy values they keep.
   */
  private PointF point1       = new PointF();
  private PointF point2       = new PointF();
  private PointF startPoint1  = new PointF();
  private PointF startPoint2  = new PointF();
  private float  threshold;

  public TwoFingerDetector(TwoFingerDetector.TwoFingerListener listener, float threshold) {
    assert listener != null;
    this.listener = listener;
    // The constructor stores twenty times the given value, while setThreshold stores its argument
    // unscaled.
    this.threshold = threshold * 20;
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  @Override public void onTouchEvent(MotionEvent touchEvent) {
    int action = touchEvent.getActionMasked();
    int pointerCount = touchEvent.getPointerCount();
    int pointerId = touchEvent.getPointerId(touchEvent.getActionIndex());
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        primaryId = pointerId;
        secondaryId = -1;
        state = GestureDetectorState.DEFAULT;

        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        // A third or later finger is ignored here, because the state is no longer DEFAULT.
        if (state == GestureDetectorState.DEFAULT) {
          if (secondaryId == -1) {
            secondaryId = pointerId;
          }
          updatePoints(touchEvent);
          startPoint1.set(point1);
          startPoint2.set(point2);
          state = GestureDetectorState.POSSIBLE;
          // A threshold of 0 is crossed at once, so the gesture starts where the fingers are down.
          if (threshold <= 0) {
            state = GestureDetectorState.HANDLING;
            listener.onStart(point1, point2);
          }
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (state == GestureDetectorState.POSSIBLE) {
          updatePoints(touchEvent);

          // Sum of both fingers' displacements: with threshold 20, one finger moving 12 and the
          // other 8 reaches 20 and starts the gesture.
          float dist = Geom.distance(point1, startPoint1) + Geom.distance(point2, startPoint2);
          if (dist >= threshold) {
            state = GestureDetectorState.HANDLING;
            listener.onStart(point1, point2);
          }

        } else if (state == GestureDetectorState.HANDLING) {
          updatePoints(touchEvent);
          listener.onMove(point1, point2);
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // No listener call is made here; onEnd is sent only from ACTION_POINTER_UP.
        state = GestureDetectorState.DEFAULT;
        break;

      case MotionEvent.ACTION_POINTER_UP:
        // The count includes the finger being lifted, so 2 means one finger will remain. onEnd is
        // sent even if the gesture never started, and the reset to DEFAULT keeps the block below
        // from running.
        if (pointerCount == 2) {
          updatePoints(touchEvent);
          listener.onEnd();

          if (state == GestureDetectorState.HANDLING) {
            listener.onPointsChanged(point1, point2);
          }

          state = GestureDetectorState.DEFAULT;

          secondaryId = -1;
        }

        if (state == GestureDetectorState.HANDLING) {

          // With three or more fingers down, losing a followed finger reports its last pair, swaps
          // in another finger and restarts with onStart at the new pair.
          if (primaryId == pointerId) {
            updatePoints(touchEvent);
            listener.onPointsChanged(point1, point2);

            // Both current ids are excluded, the lifting one among them, so the replacement is a
            // finger that stays down.
            primaryId =
                findPointerExcluding(touchEvent, primaryId, secondaryId);

            updatePoints(touchEvent);
            listener.onStart(point1, point2);
          } else if (secondaryId == pointerId) {
            updatePoints(touchEvent);
            listener.onPointsChanged(point1, point2);

            secondaryId =
                findPointerExcluding(touchEvent, primaryId, secondaryId);

            updatePoints(touchEvent);
            listener.onStart(point1, point2);
          }
        }

        break;
    }
  }

  /**
   * Returns the id of the last pointer whose id is not among the given ones, or -1.
   */
  private int findPointerExcluding(MotionEvent touchEvent, int... ids) {
    int pCount = touchEvent.getPointerCount();
    int foundId = -1;
    // Every pointer is scanned and foundId is overwritten on each match, so with no ids excluded
    // the last pointer in the event is returned.
    for (int i = 0; i < pCount; ++i) {
      int id = touchEvent.getPointerId(i);

      boolean valid = true;
      for (int searchedId : ids) {
        if (id == searchedId) {
          valid = false;
          break;
        }
      }

      if (valid) {
        foundId = id;
      }
    }

    return foundId;
  }

  private void ensureIndices(MotionEvent touchEvent) {
    // Replaces an id that is unset or absent from the event. The secondary is also replaced when
    // it equals the primary, so the two differ whenever the event has two pointers.
    if (primaryId == -1 || touchEvent.findPointerIndex(primaryId) == -1) {
      primaryId = findPointerExcluding(touchEvent);
    }

    if (secondaryId ==  -1 ||
        touchEvent.findPointerIndex(secondaryId) == -1 ||
        secondaryId == primaryId) {
      secondaryId = findPointerExcluding(touchEvent, primaryId);
    }
  }

  private void updatePoints(MotionEvent touchEvent) {
    ensureIndices(touchEvent);

    int primaryIndexNow = touchEvent.findPointerIndex(primaryId);
    int secondaryIndexNow = touchEvent.findPointerIndex(secondaryId);

    // An id without a valid index in this event leaves its point at its previous value.
    if (primaryIndexNow >= 0 && primaryIndexNow < touchEvent.getPointerCount()) {
      point1.set(touchEvent.getX(primaryIndexNow),touchEvent.getY(primaryIndexNow));
    }

    if (secondaryIndexNow >= 0 && secondaryIndexNow < touchEvent.getPointerCount()) {
      point2.set(touchEvent.getX(secondaryIndexNow), touchEvent.getY(secondaryIndexNow));
    }
  }

  public interface TwoFingerListener {
    void onStart(PointF point1, PointF point2);

    void onPointsChanged(PointF point1, PointF point2);

    void onMove(PointF point1, PointF point2);

    void onEnd();
  }
}
