/*
 * Receives one value of type T from whoever calls accept.
 */
package com.renlenex.draw.util;

public interface Callback<T> {
	void accept(T value);
}
