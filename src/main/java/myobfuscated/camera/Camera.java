/*
 * Keeps the transform between view pixels and canvas pixels as a camera position, a scale and a
 * rotation, rebuilt into an Android Matrix and its inverse after every change. The view size and
 * then the canvas size must be set (setViewSize, then setCanvasSize) before the mapping means
 * anything, since the view size is zero until then. Gestures go through translate, scale and
 * rotate; scale and rotate reposition the camera so a pivot stays under the finger. Each rebuild
 * in update calls the listener. Screen points are flipped to y up before the inverse is applied,
 * and flipped back after the forward matrix.
 */
package myobfuscated.camera;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Vector2;

/**
 * The view transform between the screen and the canvas. World (canvas) coordinates are canvas
 * pixels with the origin at the bottom left and y up; screen coordinates are view pixels with y
 * down. The camera looks at world point (x, y), which appears at the view centre, magnified by
 * scale and turned counter-clockwise by rotation degrees.
 */
public class Camera {

    public interface Listener {
        void onCameraChanged(Camera camera);
    }

    /**
     * The view size in pixels, zero until setViewSize; update puts the view centre at half of it.
     */
    private int viewWidth;
    private int viewHeight;
    private float canvasWidth;
    private float canvasHeight;
    /**
     * The canvas point shown at the view centre.
     */
    private float x;
    private float y;
    /**
     * Screen pixels per canvas pixel; 2 shows each canvas pixel as 2 by 2 view pixels.
     */
    private float scale = 1f;
    private float rotation;
    private Listener listener;

    /** World to screen pixels with y up, and its inverse. */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    /**
     * Scratch pair for map: each converter reads its result right after the call, so one array
     * serves them all.
     */
    private final float[] point = new float[2];

    /**
     * The view's size is not read here: it arrives through setViewSize when the view's surface
     * changes, followed by setCanvasSize, which fits the canvas.
     */
    public Camera(View view) {
        // With every size still zero this builds the identity transform: scale 1, no rotation, no
        // offset.
        update();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * World to screen pixels with y up (GL window coordinates).
     */
    public Matrix getMatrix() {
        return matrix;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        update();
    }

    /**
     * Stores the canvas size and fits the canvas into the view.
     */
    public void setCanvasSize(float width, float height) {
        canvasWidth = width;
        canvasHeight = height;
        fit();
    }

    /**
     * Centres the canvas, unrotated, as large as the view holds it whole.
     */
    private void fit() {
        x = canvasWidth / 2f;
        y = canvasHeight / 2f;
        // The smaller ratio makes the whole canvas fit: a 1080 by 1920 view and a 1600 by 1200
        // canvas give min(0.675, 1.6) = 0.675, so the width fills the view.
        scale = Math.min(viewWidth / canvasWidth, viewHeight / canvasHeight);
        rotation = 0;
        update();
    }

    /**
     * Moves the canvas by (dx, dy) screen pixels, so the point under a finger follows it.
     */
    public void translate(float dx, float dy) {
        // The screen move turned back by the rotation and shrunk by the scale, y flipped.
        float cos = MathUtils.cos(rotation) / scale;
        float sin = MathUtils.sin(rotation) / scale;
        // E.g. rotation 0, scale 2 and a drag of (10, 4): x drops by 5 and y rises by 2, so the
        // canvas slides down with the finger.
        x -= dx * cos - dy * sin;
        y -= -dx * sin - dy * cos;
        update();
    }

    /**
     * Multiplies the scale by factor, keeping the canvas point under screen point (px, py) in
     * place.
     */
    public void scale(float factor, float px, float py) {
        PointF pivot = new PointF(px, py);
        // The pivot becomes a canvas point under the old scale; keep then moves the camera so that
        // point lands back on (px, py) under the new one.
        screenToWorld(pivot);
        // Not rebuilt here: keep calls update once, after fixing the position.
        scale *= factor;
        keep(pivot, px, py);
    }

    /**
     * Turns by degrees (counter-clockwise on screen) about screen point (px, py).
     */
    public void rotate(float degrees, float px, float py) {
        PointF pivot = new PointF(px, py);
        screenToWorld(pivot);
        // Degrees add up without wrapping, so the value may pass 360.
        rotation += degrees;
        keep(pivot, px, py);
    }

    /** Moves the camera so that world point p shows at screen point (px, py). */
    private void keep(PointF p, float px, float py) {
        float cos = MathUtils.cos(rotation) / scale;
        float sin = MathUtils.sin(rotation) / scale;
        // Offset of the screen point from the view centre, with y flipped to point up.
        float dx = px - viewWidth / 2f;
        float dy = viewHeight / 2f - py;
        // The offset turned back by the rotation and divided by the scale is the canvas distance
        // from the camera point to p; view 100 by 200, scale 2, rotation 0, screen (70, 40) and p
        // (30, 50) give dx 20, dy 60, so x = 20 and y = 20.
        x = p.x - (dx * cos + dy * sin);
        y = p.y - (-dx * sin + dy * cos);
        update();
    }

    public void screenToWorld(PointF p) {
        // Screen y is flipped first, since the inverse expects GL window coordinates with y up.
        map(inverse, p.x, viewHeight - p.y);
        p.set(point[0], point[1]);
    }

    public void screenToWorld(Vector2 v) {
        map(inverse, v.x, viewHeight - v.y);
        v.set(point[0], point[1]);
    }

    public void worldToScreen(PointF p) {
        map(matrix, p.x, p.y);
        p.set(point[0], viewHeight - point[1]);
    }

    /**
     * Replaces a screen rectangle by the world bounds of its four corners (left < right, top <
     * bottom).
     */
    public void screenRectToWorld(RectF rect) {
        // Corners in GL window coordinates (y flipped), clockwise from the top left.
        float[] corners = {rect.left, viewHeight - rect.top, rect.right, viewHeight - rect.top,
                rect.right, viewHeight - rect.bottom, rect.left, viewHeight - rect.bottom};
        inverse.mapPoints(corners);
        // Starts from the first corner and grows by the other three, so a rotated view still
        // yields the axis-aligned box around all four.
        rect.set(corners[0], corners[1], corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) {
            rect.union(corners[i], corners[i + 1]);
        }
    }

    private void map(Matrix m, float px, float py) {
        point[0] = px;
        point[1] = py;
        m.mapPoints(point);
    }

    private void update() {
        // Read right to left on a point: move the camera point to the origin, scale, rotate
        // (counter-clockwise with y up), then move the origin to the view centre.
        matrix.setTranslate(-x, -y);
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        // If the scale is zero the matrix cannot be inverted, and Android then leaves inverse as
        // it was.
        matrix.invert(inverse);
        // Called on every rebuild, including the ones inside setViewSize and setCanvasSize.
        if (listener != null) {
            listener.onCameraChanged(this);
        }
    }
}
