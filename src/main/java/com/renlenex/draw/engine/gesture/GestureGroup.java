package com.renlenex.draw.engine.gesture;

import static com.renlenex.draw.engine.gesture.GestureDetector.GestureDetectorState.HANDLING;

/**
 * Disables its member detectors whenever the primary detector is in the given state.
 */
public class GestureGroup extends GestureGroupBase {
    private final GestureDetector.GestureDetectorState state;

    /**
     * Create a group of gestures whose members are disabled once the primary detector
     * reaches the state HANDLING.
     *
     * @param primary gesture detector group priority is defined by
     * @param members set of detectors that should be excluded if priority detector has the
     *                desired state.
     */
    public GestureGroup(GestureDetector primary, GestureDetector... members)
    {
        this(HANDLING, primary, members);
    }

    public GestureGroup(GestureDetector.GestureDetectorState state, GestureDetector primary, GestureDetector... members)
    {
        super(primary, members);
        this.state = state;
    }

    @Override
    public void apply() {
        // Runs after every detector handles an event, so members are disabled as soon as the
        // primary reaches the state. They stay disabled until the dispatcher resets them on the
        // next ACTION_DOWN.
        if (primary.state == state) {
            for (GestureDetector detector : members) {
                detector.state = GestureDetector.GestureDetectorState.DISABLED;
            }
        }
    }

}
