/*
 * Mutable float bounds that start empty and are grown point by point with union; width and height
 * only mean something once an area has been added.
 */
package com.renlenex.draw.util.math;

/**
 * A dirty area in canvas pixels. An empty rectangle has right < left; union grows it to cover the
 * given area.
 */
public class Rectangle {

    public float left;
    public float top;
    public float right;
    public float bottom;

    public Rectangle() {
        setEmpty();
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setEmpty() {
        set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public boolean isEmpty() {
        // Either inverted axis counts as empty, but a union with radius zero leaves right equal to
        // left, and that is not empty.
        return right < left || bottom < top;
    }

    /**
     * Grows to cover the square of the given radius around (x, y).
     */
    public void union(float x, float y, float radius) {
        // The extreme values of the empty state lose every min and max, so the first union sets
        // the box exactly; for example, x 10, y 20 and radius 5 give left 5, top 15, right 15 and
        // bottom 25.
        left = Math.min(left, x - radius);
        top = Math.min(top, y - radius);
        right = Math.max(right, x + radius);
        bottom = Math.max(bottom, y + radius);
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
