/*
 * Composes replay frames into a texture split into a cached lower part and a part redrawn on every
 * pass. restore sets the layer order and background and clears the cache. update then rebuilds
 * below (background plus the layers under the active one) only when needed, copies it into
 * texture, and draws the active layer and those above it on top. Both textures are owned here and
 * freed by release.
 */
package myobfuscated.compose;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.engine.state.layer.AssetLayer;
import com.renlenex.draw.engine.state.layer.BitmapLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.bitmap.HandleBitmapUtils;
import myobfuscated.gl.GizmoRenderer;

/**
 * Composes a replayed drawing into a texture of its own size (the canvas is scaled to it). What
 * lies under the active layer is kept from one pass to the next, so while only the active layer
 * changes, only it and the layers over it are drawn again.
 */
public class ReplayCanvas {

    private final Context context;
    /**
     * Background and the layers under belowActive, reused while that active layer and the pixels
     * below it stay the same.
     */
    private final HandleBitmap below;
    private final HandleBitmap texture;
    private final List<BitmapLayer> layers = new ArrayList<>();
    private AssetLayer background;
    /**
     * The active layer that below was built for; null forces the next update to rebuild it.
     */
    private BitmapLayer belowActive;

    /**
     * width and height are the canvas size, textureWidth and textureHeight the size composed to.
     */
    public ReplayCanvas(Context context, int width, int height, int textureWidth, int textureHeight) {
        this.context = context;
        GizmoRenderer.init(context);
        below = HandleBitmap.create(textureWidth, textureHeight);
        texture = HandleBitmap.create(textureWidth, textureHeight);
    }

    /**
     * Takes the layers in the given order (ids, bottom first) and the background; loadBackground
     * loads the background's tile.
     */
    public void restore(Map<UUID, BitmapLayer> layers, List<UUID> order, AssetLayer background, boolean loadBackground) {
        this.layers.clear();
        for (UUID id : order) {
            this.layers.add(layers.get(id));
        }
        this.background = background;
        if (loadBackground) {
            background.loadAsset(context);
        }
        // Forces a rebuild, since a new order or background makes below stale.
        belowActive = null;
    }

    /**
     * Composes the texture again. onlyActive says that nothing but the active layer's pixels
     * changed since the last pass with the same active layer.
     */
    public void update(BitmapLayer active, boolean onlyActive) {
        GizmoRenderer renderer = GizmoRenderer.getInstance();
        // Rebuilt when something besides the active layer may have changed, or when another layer
        // is active and so a different set lies below it. E.g. with layers A, B, C and B active,
        // below holds the background and A; a later pass with B active and onlyActive true only
        // copies below and redraws B and C.
        if (!onlyActive || active != belowActive) {
            HandleBitmapUtils.clear(below, background.isVisible() ? RgbaColor.fromColorInt(background.getColor()) : RgbaColor.TRANSPARENT);
            if (background.isVisible() && background.getBitmap() != null) {
                renderer.drawBitmap(background.getBitmap(), 1f, BlendMode.NORMAL, below);
            }
            for (BitmapLayer layer : layers) {
                // If active is not in the list the loop never stops here, so below holds every
                // layer.
                if (layer == active) {
                    break;
                }
                draw(layer, below);
            }
            belowActive = active;
        }
        // A plain copy (NONE), so texture starts as exactly the cached lower part, without the
        // previous pass's upper layers.
        renderer.drawBitmap(below, 1f, BlendMode.NONE, texture);
        // indexOf gives -1 for a layer not in the list, so nothing more is drawn and texture shows
        // below alone.
        for (int i = layers.indexOf(active); i >= 0 && i < layers.size(); i++) {
            draw(layers.get(i), texture);
        }
    }

    private void draw(BitmapLayer layer, HandleBitmap target) {
        // Hidden layers are skipped entirely, so they add nothing to below or to texture.
        if (layer.isVisible()) {
            GizmoRenderer.getInstance().drawBitmap(layer.getBitmap(), layer.getOpacityRatio(), layer.getBlendMode(), target);
        }
    }

    public HandleBitmap getTexture() {
        return texture;
    }

    public void release() {
        below.release();
        texture.release();
    }
}
