/*
 * Base class for drawing engines that share a document, view and camera, all set once at
 * construction. Subclasses must supply copyLayer and release. The surface-size and overlay hooks
 * do nothing unless overridden, and setActive only records the flag. copyLayerAsIs is a static
 * helper that subclasses can use to duplicate a layer through the shared gizmo renderer.
 */
package com.renlenex.draw.engine;

import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;

import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

public abstract class BaseEngine {
    protected boolean enabled;
    protected Document document;
    protected DrawingView view;
    protected Camera camera;

    protected BaseEngine(Document document, DrawingView view, Camera camera) {
        this.document = document;
        this.view = view;
        this.camera = camera;
    }

    /**
     * Hook with an empty body; engines that depend on the surface size override it.
     */
    public void onSurfaceSizeChanged(int w, int h) {
    }

    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    public void drawOverlay()  { }

    public abstract void copyLayer(BitmapLayer srcLayer, BitmapLayer dstLayer);

    public abstract void release();

    /**
     * Gives dst src's opacity, blend mode, visibility and pixels. Nothing is done, and false comes
     * back, when either layer or its bitmap is missing or invalid.
     */
    protected static boolean copyLayerAsIs(BitmapLayer srcLayer, BitmapLayer dstLayer) {
        if (srcLayer == null || !srcLayer.getBitmap().isValid() || dstLayer == null || !dstLayer.getBitmap().isValid()) {
            return false;
        }
        dstLayer.setOpacity(srcLayer.getOpacity());
        dstLayer.setBlendMode(srcLayer.getBlendMode());
        dstLayer.setVisible(srcLayer.isVisible());
        // The pixels are drawn at full strength with no blending, so dst's pixels become a plain
        // copy of src's. The opacity and blend mode travel as layer properties, set on the lines
        // above.
        GizmoRenderer.getInstance().drawBitmap(srcLayer.getBitmap(), 1f, BlendMode.NONE, dstLayer.getBitmap());
        return true;
    }
}
