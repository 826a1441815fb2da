/*
 * Animates between two Matrix values as a TypeEvaluator, blending each of their nine entries with
 * Geom.lerp at the given fraction.
 */
package com.renlenex.draw.util;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator {

	/**
	 * Scratch arrays and the result matrix are reused, so every call returns the same Matrix
	 * object, overwritten by the next call; a caller keeping a value must copy it.
	 */
	private float[] resultValues = new float[9];
	private float[] startValues = new float[9];
	private float[] endValues = new float[9];
	private Matrix resultMatrix = new Matrix();

	public Matrix interpolate(float t, Matrix startValue, Matrix endValue) {
		startValue.getValues(startValues);
		endValue.getValues(endValues);
		for (int i = 0; i < 9; i++) {
			resultValues[i] = Geom.lerp(startValues[i], endValues[i], t);
		}
		resultMatrix.setValues(resultValues);
		return resultMatrix;
	}

	@Override
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		return interpolate(fraction, (Matrix) startValue, (Matrix) endValue);
	}
}
