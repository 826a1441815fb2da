/*
 * Ways a brush stroke can be mirrored: along one axis, along both, or kaleidoscope.
 */
package com.renlenex.draw.engine.brush.symmetry;

public enum SymmetryMode {
    HORIZONTAL,
    VERTICAL,
    VERTICAL_HORIZONTAL,
    KALEIDOSCOPE
}
