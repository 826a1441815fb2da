/*
 * Holds the properties every layer snapshot has; BitmapLayerState adds pixels and AssetLayerState
 * the background fill, and ProjectManager keeps lists of these and looks them up by id.
 */
package myobfuscated.layerstate;

import com.renlenex.draw.engine.BlendMode;

import java.util.UUID;

/**
 * Snapshot of a layer's common properties, kept in history. id is the layer's id; stateId is new
 * for each snapshot. Only locked can change afterwards.
 */
public class LayerState {

    public final UUID id;
    public final UUID stateId;
    public final int width;
    public final int height;
    public final BlendMode blendMode;
    public final float opacity;
    public final boolean visible;
    public boolean locked;

    /**
     * Stores each argument as given, with no range checks: opacity and size are whatever the
     * caller passes.
     */
    public LayerState(UUID id, UUID stateId, int width, int height, BlendMode blendMode, float opacity,
                      boolean visible, boolean locked) {
        this.id = id;
        this.stateId = stateId;
        this.width = width;
        this.height = height;
        this.blendMode = blendMode;
        this.opacity = opacity;
        this.visible = visible;
        this.locked = locked;
    }
}
