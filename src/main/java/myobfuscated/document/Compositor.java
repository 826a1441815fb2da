/*
 * Renders the drawing for the editor: update composes the background and layers into resultTexture
 * on the GPU, and draw shows that on the screen through the camera with the active tool's overlay
 * on top. update does nothing until setLayers has been called and setActive(true) set. The layer
 * list is held by reference, so it is shared with the caller. For the selected layer the active
 * tool writes its view of it into workLayer, which is composed in its place. pickColor reads one
 * pixel back from the result or from the selected layer.
 */
package myobfuscated.document;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.engine.state.layer.AssetLayer;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.Rectangle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.bitmap.HandleBitmapUtils;
import myobfuscated.camera.Camera;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.gl.GlApi;

/**
 * Composes the background and the layers, bottom first, each with its opacity and blend mode,
 * into the result texture, and draws that through the camera. The selected layer is composed as
 * the active tool shows it: the tool copies it into the render target first.
 */
public class Compositor {

    private final Context context;
    private final HandleBitmap resultTexture;
    /**
     * Canvas-size scratch layer that the tool fills with the selected layer on each update.
     */
    private final BitmapLayer workLayer;
    /**
     * Four bytes for one RGBA pixel read back by pickColor, reused across calls.
     */
    private final ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
    private List<BitmapLayer> layers;
    private AssetLayer background;
    /**
     * Index in layers of the layer the tool stands in for.
     */
    private int selectedIndex;
    private BaseEngine activeTool;
    /**
     * While false, update and draw return at once.
     */
    private boolean active;

    public Compositor(Context context, Size canvasSize) {
        this.context = context;
        GizmoRenderer.init(context);
        this.resultTexture = HandleBitmap.create(canvasSize);
        this.workLayer = BitmapLayer.ofSize(canvasSize);
    }

    /**
     * backgroundChanged reloads the background's asset.
     */
    public void setLayers(List<BitmapLayer> layers, AssetLayer background, int selectedIndex, boolean backgroundChanged) {
        this.layers = layers;
        this.background = background;
        this.selectedIndex = selectedIndex;
        if (backgroundChanged) {
            background.loadAsset(context);
        }
    }

    public void setActiveTool(BaseEngine tool) {
        this.activeTool = tool;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public HandleBitmap getResultTexture() {
        return resultTexture;
    }

    /**
     * The canvas-size target the selected layer is copied into before it is composed.
     */
    public HandleBitmap getRenderTarget() {
        return workLayer.getBitmap();
    }

    public void update(Document document) {
        update(document, null);
    }

    /**
     * Composes again; with a dirty rectangle (canvas pixels) only that area is redrawn. Nothing
     * happens while inactive.
     */
    public void update(Document document, Rectangle dirty) {
        if (!active || layers == null) {
            return;
        }
        GizmoRenderer renderer = GizmoRenderer.getInstance();
        resultTexture.bindFramebuffer();
        GlApi.setViewport(0, 0, resultTexture.width, resultTexture.height);
        // A missing or empty rectangle means the whole texture is cleared and redrawn.
        if (dirty != null && !dirty.isEmpty()) {
            GlApi.enable(GLES20.GL_SCISSOR_TEST);
            // Edges are rounded outward and one pixel is added, so partly covered pixels are
            // redrawn: left 10.4, top 5.2, width 20.3 and height 3.5 give a box at (10, 5) of 22
            // by 5.
            GLES20.glScissor((int) Math.floor(dirty.left), (int) Math.floor(dirty.top),
                    (int) Math.ceil(dirty.width()) + 1, (int) Math.ceil(dirty.height()) + 1);
        }
        // A hidden background composes as transparent; a tile is drawn over the colour.
        RgbaColor color = background.isVisible() ? RgbaColor.fromColorInt(background.getColor()) : RgbaColor.TRANSPARENT;
        GlApi.clearColor(color.red, color.green, color.blue, color.alpha);
        // The clear obeys the scissor too, so outside a dirty rectangle the last result stays.
        GlApi.clear(GLES20.GL_COLOR_BUFFER_BIT);
        if (background.isVisible() && background.getBitmap() != null) {
            renderer.drawBitmap(background.getBitmap(), 1f, BlendMode.NORMAL, resultTexture);
        }
        for (int i = 0; i < layers.size(); i++) {
            BitmapLayer layer = layers.get(i);
            if (i == selectedIndex && activeTool != null) {
                // The draw below uses workLayer's visibility, opacity and blend mode, so whatever
                // copyLayer leaves there decides how the selected layer shows.
                activeTool.copyLayer(layer, workLayer);
                layer = workLayer;
            }
            if (layer.isVisible()) {
                renderer.drawBitmap(layer.getBitmap(), layer.getOpacityRatio(), layer.getBlendMode(), resultTexture);
            }
        }
        // Keeps later drawing from being clipped by this box.
        GlApi.disable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Draws the result onto the screen through the camera, then the active tool's overlay.
     */
    public void draw(Camera camera) {
        if (!active) {
            return;
        }
        GizmoRenderer.getInstance().drawToScreen(resultTexture, camera);
        if (activeTool != null) {
            // The overlay comes after the result, so it lies on top.
            activeTool.drawOverlay();
        }
    }

    /**
     * ARGB colour at canvas point (x, y) of the result, or of the selected layer alone; 0 outside
     * the canvas.
     */
    public int pickColor(float x, float y, boolean selectedLayerOnly) {
        // With selectedLayerOnly the raw layer is read, ignoring its opacity, blend mode and
        // visibility.
        HandleBitmap source = selectedLayerOnly ? layers.get(selectedIndex).getBitmap() : resultTexture;
        // Canvas coordinates are taken as pixel column and row; the casts below drop any fraction.
        if (x < 0 || y < 0 || x >= source.width || y >= source.height) {
            return 0;
        }
        source.bindFramebuffer();
        pixel.position(0);
        // Reads from the framebuffer just bound; nothing here binds the previous one again.
        GLES20.glReadPixels((int) x, (int) y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
        // GL gives the bytes in R, G, B, A order; & 0xFF makes each 0 to 255 before they are
        // reordered to ARGB, e.g. bytes 255, 128, 0, 64 become argb(64, 255, 128, 0).
        return Color.argb(pixel.get(3) & 0xFF, pixel.get(0) & 0xFF, pixel.get(1) & 0xFF, pixel.get(2) & 0xFF);
    }

    /**
     * A new canvas-size texture holding only a background: transparent, the tile asset (when
     * loadBackground is set and a tile is named) or the colour. The caller releases it.
     */
    public HandleBitmap createBackgroundTexture(Context context, List<BitmapLayer> layers, boolean loadBackground,
                                                boolean transparent, int color, String tileAsset) {
        // The size comes from the bottom layer, not from resultTexture; the context argument is
        // used rather than the field.
        BitmapLayer first = layers.get(0);
        HandleBitmap texture = HandleBitmap.create(first.getWidth(), first.getHeight());
        if (transparent) {
            // Returned without any clear or draw here.
            return texture;
        }
        // Without loadBackground a tile name is ignored and the colour is used.
        if (loadBackground && tileAsset != null && !tileAsset.isEmpty()) {
            GizmoRenderer.getInstance().loadAsset(context, tileAsset, texture, texture.width, texture.height);
        } else {
            HandleBitmapUtils.clear(texture, RgbaColor.fromColorInt(color));
        }
        return texture;
    }
}
