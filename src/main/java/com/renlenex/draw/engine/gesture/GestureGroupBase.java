/*
 * Pairs a primary detector with member detectors; subclasses decide in apply how the primary's
 * state changes the members.
 */
package com.renlenex.draw.engine.gesture;

public abstract class GestureGroupBase {
    protected final GestureDetector primary;
    protected final GestureDetector[] members;

    public GestureGroupBase(GestureDetector primary, GestureDetector... members) {
        this.primary = primary;
        this.members = members;
    }

    public abstract void apply();
}
