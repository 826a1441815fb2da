/*
 * Holds an item's translation, scale and rotation in degrees, and builds an
 * android.graphics.Matrix that scales, then rotates about the origin, then translates. The matrix
 * and its inverse are cached and rebuilt only by getMatrix and getInverseMatrix. mapPoint and
 * inverseMapPoint therefore use the state as of the last getMatrix call. The values can be written
 * to and read from a Parcel.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class ItemTransform implements Parcelable {
    public static final Parcelable.Creator<ItemTransform> CREATOR = new Parcelable.Creator<ItemTransform>() {
        public ItemTransform createFromParcel(Parcel parcel) {
            return new ItemTransform(parcel);
        }

        public ItemTransform[] newArray(int length) {
            return new ItemTransform[length];
        }
    };
    private float[]  extraPoints;
    private Matrix   inverseMatrix;
    private Matrix   matrix;
    /**
     * Two-float scratch array shared by the point-mapping calls.
     */
    private float[]  pointBuffer;
    private float    rotation;
    private float    scaleX;
    private float    scaleY;
    private float    translateX;
    private float    translateY;


    public ItemTransform() {
        pointBuffer = new float[2];
        extraPoints = new float[2];
        matrix = new Matrix();
        inverseMatrix = new Matrix();
        // Starts as the identity: no translation, unit scale, zero rotation.
        this.setTranslate(0.0f, 0.0f);
        this.setScale(1.0f, 1.0f);
        this.setRotation(0.0f);
    }

    public ItemTransform(float translationX, float translationY, float scaleX, float scaleY, float rotation) {
        pointBuffer = new float[2];
        extraPoints = new float[2];
        matrix = new Matrix();
        inverseMatrix = new Matrix();
        this.setTranslate(translationX, translationY);
        this.setScale(scaleX, scaleY);
        this.setRotation(rotation);
    }

    /**
     * Reads in exactly the order writeToParcel writes. The two arrays read back replace the ones
     * just allocated.
     */
    protected ItemTransform(Parcel in) {
        this.pointBuffer = new float[2];
        this.extraPoints = new float[2];
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.translateX = in.readFloat();
        this.translateY = in.readFloat();
        this.scaleX = in.readFloat();
        this.scaleY = in.readFloat();
        this.rotation = in.readFloat();
        this.pointBuffer = in.createFloatArray();
        this.extraPoints = in.createFloatArray();
    }

    public Matrix getMatrix() {
        // setScale resets the matrix, so each call rebuilds it from the fields alone. Example:
        // scale 2, rotation 90 and translation (10,0) take local (1,0) to (2,0), then to (0,2),
        // then to (10,2).
        this.matrix.setScale(this.scaleX, this.scaleY);
        this.matrix.postRotate(this.rotation);
        this.matrix.postTranslate(this.translateX, this.translateY);
        return this.matrix;
    }

    public Matrix getInverseMatrix() {
        // Inverts the cached matrix, not the fields, so call getMatrix first after changing them.
        // A zero scale makes the matrix non-invertible; invert then returns false and
        // inverseMatrix keeps its old value.
        this.matrix.invert(this.inverseMatrix);
        return this.inverseMatrix;
    }

    public final void mapPoint(PointF point) {
        this.pointBuffer[0] = point.x;
        this.pointBuffer[1] = point.y;
        // Uses the matrix as last built by getMatrix.
        this.matrix.mapPoints(this.pointBuffer);
        point.set(this.pointBuffer[0], this.pointBuffer[1]);
    }

    public void inverseMapPoint(PointF point) {
        this.pointBuffer[0] = point.x;
        this.pointBuffer[1] = point.y;
        this.getInverseMatrix().mapPoints(this.pointBuffer);
        point.set(this.pointBuffer[0], this.pointBuffer[1]);
    }

    /**
     * Copies only the five values. The cached matrices keep their old state until they are
     * rebuilt.
     */
    public void copyFrom(ItemTransform otherTransform) {
        this.setTranslate(otherTransform.getTranslateX(), otherTransform.getTranslateY());
        this.setScale(otherTransform.getScaleX(), otherTransform.getScaleY());
        this.setRotation(otherTransform.getRotation());
    }

    public float getTranslateX() {
        return this.translateX;
    }

    public float getTranslateY() {
        return this.translateY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setTranslate(float translationX, float translationY) {
        this.translateX = translationX;
        this.translateY = translationY;
    }

    /**
     * translate, scale and rotate add to or multiply the current values, while the set methods
     * overwrite them.
     */
    public void translate(float translationX, float translationY) {
        this.translateX += translationX;
        this.translateY += translationY;
    }

    public void scale(float scaleX, float scaleY) {
        this.scaleX *= scaleX;
        this.scaleY *= scaleY;
    }

    public float getRotation() {
        return this.rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void rotate(float rotation) {
        this.rotation += rotation;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: five floats, then pointBuffer, then
     * extraPoints.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.translateX);
        dest.writeFloat(this.translateY);
        dest.writeFloat(this.scaleX);
        dest.writeFloat(this.scaleY);
        dest.writeFloat(this.rotation);
        dest.writeFloatArray(this.pointBuffer);
        dest.writeFloatArray(this.extraPoints);
    }
}
