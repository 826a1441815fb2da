/*
 * Two outcomes a gesture can be given: accept or reject.
 */
package com.renlenex.draw.engine.gesture;

public enum GestureResponse {
    ACCEPT,
    REJECT
}
