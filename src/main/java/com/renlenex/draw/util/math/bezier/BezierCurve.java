/*
 * Holds the four PointF references it was given for a cubic curve and evaluates them with the
 * Bernstein weights; getPoint writes into a PointF the caller supplies, so sampling along a curve
 * need not allocate.
 */
package com.renlenex.draw.util.math.bezier;

import android.graphics.PointF;

/**
 * A cubic Bezier curve from start to end, bent by two control points.
 */
public class BezierCurve {

    public final PointF start;
    public final PointF control1;
    public final PointF control2;
    public final PointF end;

    public BezierCurve(PointF start, PointF control1, PointF control2, PointF end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }

    /**
     * Writes the point at t (0 = start, 1 = end) into out and returns it.
     */
    public PointF getPoint(float t, PointF out) {
        // The four weights sum to 1 for any t; at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125,
        // so the midpoint is pulled toward the control points.
        float u = 1 - t;
        float a = u * u * u;
        float b = 3 * u * u * t;
        float c = 3 * u * t * t;
        float d = t * t * t;
        out.set(a * start.x + b * control1.x + c * control2.x + d * end.x,
                a * start.y + b * control1.y + c * control2.y + d * end.y);
        return out;
    }
}
