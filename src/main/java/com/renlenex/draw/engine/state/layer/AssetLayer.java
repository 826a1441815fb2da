/*
 * Holds a layer whose pixels come from a named asset, tinted by a color and loaded through
 * GizmoRenderer into a HandleBitmap of the layer's size. State moves out through createState,
 * which snapshots the fields under a fresh state id, and back in through applyState or fromState,
 * which copy the fields and then call loadAsset. A layer that is deferred or has no asset name
 * holds no bitmap.
 */
package com.renlenex.draw.engine.state.layer;

import android.content.Context;
import android.text.TextUtils;

import com.renlenex.draw.engine.RgbaColor;

import java.util.UUID;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.layerstate.AssetLayerState;
import myobfuscated.layerstate.LayerState;

public class AssetLayer extends Layer {

    private int color = 0;
    private String assetName;
    private HandleBitmap bitmap;
    private String loadedAssetName;
    /**
     * Starts true, so a new layer loads nothing until setDeferred(false) is followed by loadAsset.
     */
    private boolean deferred = true;

    public AssetLayer(int width, int height) {
        this(UUID.randomUUID(), width, height);
    }

    /**
     * The color defaults to white as an ARGB color int, packed by RgbaColor.packArgb.
     */
    public AssetLayer(UUID id, int width, int height) {
        super(id, width, height);
        color = RgbaColor.packArgb(RgbaColor.WHITE);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public HandleBitmap getBitmap() {
        return bitmap;
    }

    /**
     * The first UUID is the layer's own id; the second is new on every call.
     */
    public AssetLayerState createState() {
        return new AssetLayerState(getId(), UUID.randomUUID(), width, height,
                blendMode, opacity, visible, color, assetName, deferred);
    }

    @Override
    public void applyState(Context context, LayerState state) {
        super.applyState(context, state);
        // Requires an AssetLayerState; any other LayerState throws ClassCastException.
        AssetLayerState assetState = (AssetLayerState) state;
        this.color = assetState.color;
        this.assetName = assetState.assetName;
        this.deferred = assetState.deferred;
        loadAsset(context);
    }

    /**
     * With no name or while deferred, releases any bitmap and returns; otherwise it returns early
     * if the name equals loadedAssetName, else reuses a valid bitmap or creates one at width by
     * height and asks GizmoRenderer to load the asset into it.
     */
    public void loadAsset(Context context) {
        if (TextUtils.isEmpty(assetName) || deferred) {
            if (bitmap != null) {
                bitmap.release();
                bitmap = null;
            }
            loadedAssetName = null;
            return;
        }
        if (TextUtils.equals(assetName, loadedAssetName)) {
            return;
        }
        if (!TextUtils.isEmpty(assetName)) {
            // A bitmap that was released or is otherwise invalid is replaced rather than reused.
            if (bitmap == null || !bitmap.isValid()) {
                bitmap = HandleBitmap.create(width, height);
            }
            GizmoRenderer.getInstance().loadAsset(context, assetName, bitmap, width, height);
        }
    }

    /**
     * The setters run before loadAsset so the load sees the restored name and deferred flag.
     */
    public static AssetLayer fromState(Context context, AssetLayerState state)  {
        AssetLayer layer = new AssetLayer(state.id, state.width, state.height);
        layer.setBlendMode(state.blendMode);
        layer.setOpacity(state.opacity);
        layer.setVisible(state.visible);
        layer.setColor(state.color);
        layer.setAssetName(state.assetName);
        layer.setDeferred(state.deferred);
        layer.loadAsset(context);
        return layer;
    }

    @Override
    public void release() {
        if (bitmap != null) {
            bitmap.release();
            bitmap = null;
        }
        // Clearing the name means a later loadAsset does not skip, even for the same asset.
        loadedAssetName = null;
    }
}
