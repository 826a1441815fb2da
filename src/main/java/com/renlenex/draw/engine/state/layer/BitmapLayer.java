/*
 * Layer backed by a HandleBitmap that it holds and releases. Factories build one from a Size, from
 * dimensions with a fill color that defaults to transparent, from an existing bitmap, or from a
 * BitmapLayerState. fromState and toState each pass the bitmap through copy(), so the state and
 * the layer hold separate bitmap objects.
 */
package com.renlenex.draw.engine.state.layer;

import android.content.Context;

import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.util.Size;

import java.util.UUID;

import myobfuscated.bitmap.BitmapUtils;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.layerstate.BitmapLayerState;
import myobfuscated.layerstate.LayerState;

public class BitmapLayer extends Layer {

    private HandleBitmap bitmap;

    public static BitmapLayer ofSize(Size size) {
        return ofDimensions(size.width, size.height);
    }

    public static BitmapLayer ofDimensions(int width, int height) {
        return ofDimensionsWithColor(width, height, RgbaColor.TRANSPARENT);
    }

    public static BitmapLayer ofDimensionsWithColor(int width, int height, RgbaColor color) {
        HandleBitmap bitmap = HandleBitmap.createWithColor(width, height, color);
        return BitmapLayer.ofBitmap(bitmap);
    }

    public static BitmapLayer ofBitmap(HandleBitmap bitmap) {
        return new BitmapLayer(bitmap);
    }

    public static BitmapLayer ofBitmapWithId(HandleBitmap bitmap, UUID id) {
        return new BitmapLayer(bitmap, id);
    }

    /**
     * Requires a BitmapLayerState; the layer keeps the state's id and display settings and takes a
     * copy() of its bitmap rather than the bitmap itself.
     */
    public static BitmapLayer fromState(LayerState state) {
        BitmapLayer layer = BitmapLayer.ofBitmapWithId(((BitmapLayerState) state).bitmap.copy(), state.id);
        layer.setBlendMode(state.blendMode);
        layer.setOpacity(state.opacity);
        layer.setVisible(state.visible);
        layer.setLocked(state.locked);
        return layer;
    }

    private BitmapLayer(HandleBitmap bitmap) {
        super(bitmap.width, bitmap.height);
        setBitmap(bitmap);
    }

    private BitmapLayer(HandleBitmap bitmap, UUID id) {
        super(id, bitmap.width, bitmap.height);
        setBitmap(bitmap);
    }

    @Override
    public void applyState(Context context, LayerState state) {
        super.applyState(context, state);
    }

    public BitmapLayerState toState() {
        return BitmapLayerState.create(getId(), getBitmap().copy(), getBlendMode(), getOpacity(), isVisible(), isLocked());
    }

    /**
     * Releases the bitmap already held before storing the new one, so the same bitmap must not be
     * passed back in; the new bitmap's dirty flag is cleared.
     */
    public void setBitmap(HandleBitmap bitmap) {
        if (this.bitmap != null) {
            this.bitmap.release();
        }
        this.bitmap = bitmap;
        this.bitmap.setDirty(false);
    }

    public HandleBitmap getBitmap() {
        return bitmap;
    }

    public void fill(RgbaColor color) {
        BitmapUtils.fill(bitmap, color);
    }

    /**
     * The copy gets a new random id and starts unlocked whatever this layer's lock flag is.
     */
    public BitmapLayer copy() {
        BitmapLayer layer = new BitmapLayer(bitmap.copy());
        layer.blendMode = this.blendMode;
        layer.opacity = this.opacity;
        layer.visible = this.visible;
        layer.locked = false;
        return layer;
    }

    @Override
    public void release() {
        bitmap.release();
    }

}
