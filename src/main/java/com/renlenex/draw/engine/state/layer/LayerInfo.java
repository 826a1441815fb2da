/*
 * Serializable record of one layer's id, stack position, size and display settings; every field is
 * final except locked, which can change after construction.
 */
package com.renlenex.draw.engine.state.layer;

import com.renlenex.draw.engine.BlendMode;

import java.io.Serializable;
import java.util.UUID;

public class LayerInfo implements Serializable {

    public final UUID id;
    public final int position;
    public final float opacity;
    public final boolean visible;
    public final int width;
    public final int height;
    public final BlendMode blendMode;
    public boolean locked;

    /**
     * The argument order differs from the field order: blend mode comes before opacity and
     * visible, and the size comes after them.
     */
    public LayerInfo(UUID id, int position, BlendMode blendMode, float opacity, boolean visible,
                     int width, int height, boolean lock) {
        this.blendMode = blendMode;
        this.id = id;
        this.position = position;
        this.opacity = opacity;
        this.visible = visible;
        this.width = width;
        this.height = height;
        this.locked = lock;
    }

}
