/*
 * Static float helpers for 2D points: midpoint, distance, angle, linear interpolation and sign.
 */
package com.renlenex.draw.util;

import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class Geom {
	private final static Matrix tmpMatrix = new Matrix();
	private static float[] tmpPoints = new float[2];

	public enum Fit {WIDTH, HEIGHT, CENTER, START, END}

	public enum HorizontalSide {TOP, BOTTOM}

	public enum VerticalSide {LEFT, RIGHT}

	public static void midpoint(PointF a, PointF b, PointF out) {
		out.set((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f);
	}

	public static float distanceSquared(float x1, float y1, float x2, float y2) {
		// The parameters are reused as the differences. The squared form skips sqrt when distances
		// only need comparing.
		x1 -= x2;
		y1 -= y2;
		return x1 * x1 + y1 * y1;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(distanceSquared(x1, y1, x2, y2));
	}

	public static float distance(PointF a, PointF b) {
		return distance(a.x, a.y, b.x, b.y);
	}

	public static float angle(float x1, float y1, float x2, float y2) {
		// The result is in radians from -π to π, measured from the first point to the second. For
		// example, (0,0) to (0,1) gives π/2.
		return (float) Math.atan2(y2 - y1, x2 - x1);
	}

	public static float angle(PointF a, PointF b) {
		return angle(a.x, a.y, b.x, b.y);
	}

	public static float lerp(float min, float max, float t) {
		return min + (max - min) * t;
	}

	public static float sign(float value) {
		// Zero, -0.0f and NaN all give 1, never 0.
		return value < 0 ? -1f : 1f;
	}
}
