/*
 * Feeds each touch event to every registered detector in the order they were added. After each
 * detector runs, every group is applied, so a detector a group disables is already DISABLED when
 * its turn comes.
 */
package com.renlenex.draw.engine.gesture;

import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.DEFAULT;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class GestureDispatcher {
    private List<GestureDetector> detectors = new ArrayList<>();
    private List<GestureGroupBase> groups = new ArrayList<>();

    public void addDetector(GestureDetector detector) {
        detectors.add(detector);
    }

    public void addGroup(GestureGroupBase group)
    {
        groups.add(group);
    }

    public boolean dispatch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            // a new touch sequence resets all detectors
            for (GestureDetector detector : detectors) {
                // This also lifts any DISABLED state set by groups during the previous touch.
                detector.state = DEFAULT;
            }
        }
        for (GestureDetector detector : detectors) {
            detector.onTouchEvent(event);
            applyGroups();
        }
        // Always reports the event as consumed.
        return true;
    }

    private void applyGroups()
    {
        for (GestureGroupBase group : groups) {
            group.apply();
        }
    }
}
