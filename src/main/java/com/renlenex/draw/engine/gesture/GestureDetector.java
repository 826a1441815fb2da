package com.renlenex.draw.engine.gesture;

import android.view.MotionEvent;

/**
 * Base for detectors fed by GestureDispatcher. State is a protected field, so the dispatcher and
 * groups set it directly.
 */
public abstract class GestureDetector {
    public enum GestureDetectorState {
        DEFAULT,
        // Possible - when touch happened, but not known yet which gesture will be recognized
        // Usually POSSIBLE state accepts next events and once of them are satisfies detector's criterion then transition to the PRE_HANDLING state occurs
        POSSIBLE,
        // PRE_HANDLING state is intermediate between POSSIBLE and HANDLING states. Knowing that touch is related to given gesture, handle it correctly while criteria for HANDLING of the gesture haven't satisfied yet.
        PRE_HANDLING,
        // HANDLING state is inner state for GestureDetector indicating that event handling in process and touch is satisfying ALL required criteria to respond.
        HANDLING,
        // Handling and possibility to handling disabled, e.g. by a gesture group.
        DISABLED
    }

    protected GestureDetectorState state = GestureDetectorState.DEFAULT;

    /**
     * Sets the state with no transition checks.
     */
    public void setState(GestureDetectorState state)
    {
        this.state = state;
    }

    public abstract void onTouchEvent(MotionEvent event);
}
