package myobfuscated.transform;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.engine.gesture.PanGestureDetector;
import com.renlenex.draw.engine.gesture.TwoFingerDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.MatrixStack;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.bitmap.HandleBitmapUtils;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

/**
 * Moves (one finger), scales and turns (two fingers), rotates by quarter turns and flips the
 * selected layer. The layer is redrawn from its pixels as they were when the tool started or was
 * last applied, through the transform since then (canvas pixels to canvas pixels).
 */
public class LayerTransformTool extends BaseEngine implements TwoFingerDetector.TwoFingerListener, PanGestureDetector.PanListener {

    public interface Listener {
        void onTransformChanged();
    }

    private Listener listener;
    private final Matrix transform = new Matrix();
    private final MatrixStack drawTransform = new MatrixStack();
    private HandleBitmap original;
    private final PointF last1 = new PointF();
    private final PointF last2 = new PointF();
    /** The one-finger point, apart from the two fingers' last1 and last2. */
    private final PointF lastPan = new PointF();
    private final PointF point1 = new PointF();
    private final PointF point2 = new PointF();

    public LayerTransformTool(Document document, DrawingView view, Camera camera) {
        super(document, view, camera);
        original = document.getSelectedLayer().getBitmap().copy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A copy of the transform from the layer as it was to the layer as it is now.
     */
    public Matrix getTransform() {
        return new Matrix(transform);
    }

    /**
     * Returns the transform since the last apply; the layer as it is now is where the next one
     * starts.
     */
    public Matrix apply() {
        Matrix applied = getTransform();
        transform.reset();
        original.release();
        original = document.getSelectedLayer().getBitmap().copy();
        return applied;
    }

    /** Clockwise on screen; the canvas has y up, so the angle is negative. */
    public void rotateClockwise() {
        transform.postRotate(-90f, document.getWidth() / 2f, document.getHeight() / 2f);
        changed();
    }

    public void rotateCounterClockwise() {
        transform.postRotate(90f, document.getWidth() / 2f, document.getHeight() / 2f);
        changed();
    }

    public void flipHorizontal() {
        transform.postScale(-1f, 1f, document.getWidth() / 2f, document.getHeight() / 2f);
        changed();
    }

    public void flipVertical() {
        transform.postScale(1f, -1f, document.getWidth() / 2f, document.getHeight() / 2f);
        changed();
    }

    private void toCanvas(PointF screen, PointF out) {
        out.set(screen);
        camera.screenToWorld(out);
    }

    @Override
    public void onStart(PointF point) {
        toCanvas(point, lastPan);
    }

    @Override
    public void onMove(PointF point) {
        toCanvas(point, point1);
        transform.postTranslate(point1.x - lastPan.x, point1.y - lastPan.y);
        lastPan.set(point1);
        changed();
    }

    @Override
    public void onStart(PointF p1, PointF p2) {
        toCanvas(p1, last1);
        toCanvas(p2, last2);
    }

    @Override
    public void onPointsChanged(PointF p1, PointF p2) {
        onStart(p1, p2);
    }

    /**
     * Scales by the change in finger distance and turns by the change in the fingers' angle, both
     * about the old midpoint, then moves by the midpoint's movement.
     */
    @Override
    public void onMove(PointF p1, PointF p2) {
        toCanvas(p1, point1);
        toCanvas(p2, point2);
        float before = Geom.distance(last1, last2);
        float scale = Geom.distance(point1, point2) / (before == 0 ? 1 : before);
        float degrees = (float) Math.toDegrees(Geom.angle(point1, point2) - Geom.angle(last1, last2));
        float midX = (last1.x + last2.x) / 2f;
        float midY = (last1.y + last2.y) / 2f;
        transform.postScale(scale, scale, midX, midY);
        transform.postRotate(degrees, midX, midY);
        transform.postTranslate((point1.x + point2.x) / 2f - midX, (point1.y + point2.y) / 2f - midY);
        last1.set(point1);
        last2.set(point2);
        changed();
    }

    @Override
    public void onEnd() {
    }

    private void changed() {
        BitmapLayer layer = document.getSelectedLayer();
        HandleBitmapUtils.clear(layer.getBitmap(), RgbaColor.TRANSPARENT);
        drawTransform.peek().set(transform);
        GizmoRenderer.getInstance().draw(original, 1f, BlendMode.NONE, drawTransform, layer.getBitmap(), 0f, 0f, original.width, original.height);
        if (listener != null) {
            listener.onTransformChanged();
        }
    }

    @Override
    public void copyLayer(BitmapLayer srcLayer, BitmapLayer dstLayer) {
        copyLayerAsIs(srcLayer, dstLayer);
    }

    @Override
    public void release() {
        if (original != null) {
            // A transform left without apply is dropped: the layer is drawn back as it was.
            transform.reset();
            changed();
            original.release();
            original = null;
        }
    }
}
