/*
 * Holds the four values of one symmetry copy, and only the angle can change after construction,
 * through setAngle, so a copy can be turned while its scales and rotation direction stay fixed.
 */
package com.renlenex.draw.util.math;

/**
 * How one symmetry copy of a stroke is drawn: x scale (-1 mirrors), the copy's angle in degrees,
 * y scale, and the direction (1 or -1) in which a stamp's own rotation turns in the copy.
 */
public class MirrorTransform {

    private final float scaleX;
    private float angle;
    private final float scaleY;
    private final float direction;

    public MirrorTransform(float scaleX, float angle, float scaleY, float direction) {
        this.scaleX = scaleX;
        this.angle = angle;
        this.scaleY = scaleY;
        this.direction = direction;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}
