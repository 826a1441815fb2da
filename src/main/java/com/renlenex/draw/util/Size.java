/*
 * Integer width and height pair that can be parcelled, compared by value, and written to or read
 * from a "width,height" text spec.
 */
package com.renlenex.draw.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable {


	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Reads width then height, the same order writeToParcel writes them.
	 */
	protected Size(Parcel in) {
		width = in.readInt();
		height = in.readInt();
	}

	public Size() {
	}

	public String toSpecString() {
		StringBuilder builder = new StringBuilder();
		builder.append(width);
		builder.append(',');
		builder.append(height);
		return builder.toString();
	}

	public void parse(String spec) {
		// "640,480" sets width 640 and height 480. A missing comma throws
		// ArrayIndexOutOfBoundsException, spaces or non-digits throw NumberFormatException, and
		// parts after the second are ignored.
		String[] parts = spec.split(",");
		width = Integer.valueOf(parts[0]);
		height = Integer.valueOf(parts[1]);
	}

	public Size transpose() {
		return new Size(height, width);
	}

	public int getLongerSide() {
		if (width > height) {
			return width;
		}
		else {
			return height;
		}
	}

	public int area() {
		return width * height;
	}

	public boolean isEmpty() {
		// Only both sides at zero counts as empty; 0 by 5 does not.
		return width == 0 && height == 0;
	}

	public boolean isLandscape() {
		return width > height;
	}

	public int width, height;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Size> CREATOR = new Creator<Size>() {
		@Override
		public Size createFromParcel(Parcel in) {
			return new Size(in);
		}

		@Override
		public Size[] newArray(int size) {
			return new Size[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Size)) return false;
		Size size = (Size) o;
		return this.width == size.width && this.height == size.height;
	}

	@Override
	public int hashCode() {
		// Combines the sides as 31 × width + height, so a 2 by 3 size hashes to 65.
		return 31 * this.width + this.height;
	}
}
