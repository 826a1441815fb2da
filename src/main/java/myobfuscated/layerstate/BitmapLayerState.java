/*
 * Pairs a layer's common snapshot properties with its pixels as a HandleBitmap; construction goes
 * only through create, which passes the bitmap on unchanged.
 */
package myobfuscated.layerstate;

import com.renlenex.draw.engine.BlendMode;

import java.util.UUID;

import myobfuscated.bitmap.HandleBitmap;

/**
 * State of a bitmap layer: the common properties plus its own copy of the pixels.
 */
public class BitmapLayerState extends LayerState {

    public final HandleBitmap bitmap;

    private BitmapLayerState(UUID id, HandleBitmap bitmap, BlendMode blendMode, float opacity, boolean visible,
                             boolean locked) {
        // Width and height come from the bitmap, and every new state draws a random stateId, so
        // two snapshots of one layer share id but never stateId.
        super(id, UUID.randomUUID(), bitmap.width, bitmap.height, blendMode, opacity, visible, locked);
        this.bitmap = bitmap;
    }

    /**
     * The state takes the given bitmap as it is; callers pass a copy.
     */
    public static BitmapLayerState create(UUID id, HandleBitmap bitmap, BlendMode blendMode, float opacity,
                                          boolean visible, boolean locked) {
        return new BitmapLayerState(id, bitmap, blendMode, opacity, visible, locked);
    }
}
