/*
 * Snapshots the background layer for undo history and project files: the common layer properties
 * plus fill colour, asset name and deferred flag. ProjectManager fills one from the meta file's
 * background object and hands it to the document on restore.
 */
package myobfuscated.layerstate;

import com.renlenex.draw.engine.BlendMode;

import java.util.UUID;

/**
 * State of an asset layer (the background): fill colour, asset name and the deferred flag. Asset
 * layers are never locked.
 */
public class AssetLayerState extends LayerState {

    public final int color;
    public final String assetName;
    public final boolean deferred;

    public AssetLayerState(UUID id, UUID stateId, int width, int height, BlendMode blendMode, float opacity,
                           boolean visible, int color, String assetName, boolean deferred) {
        super(id, stateId, width, height, blendMode, opacity, visible, false);
        this.color = color;
        this.assetName = assetName;
        this.deferred = deferred;
    }
}
