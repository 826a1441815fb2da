/*
 * Keeps a deque of Android Matrix objects whose top is the current transform; the constructor
 * pushes an identity so peek is never null on a fresh stack, and setOrtho rewrites that top matrix
 * in place.
 */
package com.renlenex.draw.util.math;

import android.graphics.Matrix;

import java.util.ArrayDeque;

/**
 * A stack of 2D transforms; the top one is the current transform handed to the renderers.
 */
public class MatrixStack {

    private final ArrayDeque<Matrix> stack = new ArrayDeque<>();

    public MatrixStack() {
        stack.push(new Matrix());
    }

    public Matrix peek() {
        return stack.peek();
    }

    /**
     * Sets the current transform to map [left, right] x [bottom, top] to clip space [-1, 1]^2.
     */
    public void setOrtho(float left, float bottom, float right, float top) {
        Matrix m = stack.peek();
        // The box centre is first moved to the origin and then the half-sizes are scaled to 1; for
        // example, with left 0 and right 800, x 800 becomes (800 - 400) * 2/800 = 1.
        m.setTranslate(-(left + right) / 2f, -(bottom + top) / 2f);
        m.postScale(2f / (right - left), 2f / (top - bottom));
    }
}
