/*
 * Float rectangle stored as left, bottom, right, top. It can be written to and rebuilt from a
 * Parcel, and it has value-based equality.
 */
package com.renlenex.draw.util;

import android.os.Parcel;
import android.os.Parcelable;

public class GLRectF implements Parcelable {
	public float left, bottom, right, top;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GLRectF rF = (GLRectF) o;

		if (left != rF.left) return false;
		if (bottom != rF.bottom) return false;
		if (right != rF.right) return false;
		return top == rF.top;

	}

	@Override
	public int hashCode() {
		// The != test sends both +0.0f and -0.0f to 0, keeping hashes equal wherever equals treats
		// the values as equal. Other values hash by bit pattern with a 31 multiplier.
		int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
		result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits(bottom) : 0);
		result = 31 * result + (right != +0.0f ? Float.floatToIntBits(right) : 0);
		result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
		return result;
	}

	@Override
	public String toString() {
		// Lists the fields in stored order, bottom before right.
		return "RectF(" + left + ", " + bottom + ", " + right + ", " + top + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in createFromParcel.
		dest.writeFloat(this.left);
		dest.writeFloat(this.bottom);
		dest.writeFloat(this.right);
		dest.writeFloat(this.top);
	}

	public static final Parcelable.Creator<GLRectF> CREATOR = new Parcelable.Creator<GLRectF>() {
		public GLRectF createFromParcel(Parcel source) {
			GLRectF rect = new GLRectF();
			rect.left = source.readFloat();
			rect.bottom = source.readFloat();
			rect.right = source.readFloat();
			rect.top = source.readFloat();
			return rect;
		}

		public GLRectF[] newArray(int size) {return new GLRectF[size];}
	};
}
