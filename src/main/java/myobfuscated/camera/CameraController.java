/*
 * Turns pan and pinch callbacks into Camera moves and reports each change to its own listener. A
 * pan keeps the last centre point and translates the camera by the difference on each move. A
 * pinch keeps the last finger distance and scales by the ratio about the fingers' midpoint. Each
 * onStart must come before the matching onMove, since the moves measure from what the start
 * stored.
 */
package myobfuscated.camera;

import android.graphics.PointF;

import com.renlenex.draw.engine.gesture.PanGestureDetector;
import com.renlenex.draw.engine.gesture.TwoFingerDetector;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;

import myobfuscated.document.Document;

/**
 * Moves the camera by touch: a pan moves the canvas with the fingers' centre, a pinch zooms about
 * the point between the two fingers. Each change is reported to the listener.
 */
public class CameraController implements TwoFingerDetector.TwoFingerListener, PanGestureDetector.PanListener {

    public interface Listener {
        void onChanged();

        void onGestureEnd();
    }

    private final Camera camera;
    /**
     * Pan centre from the last start or move, in screen pixels.
     */
    private final PointF lastCentre = new PointF();
    /**
     * Finger distance from the last two-finger start or move; zero when the fingers met.
     */
    private float lastDistance;
    private Listener listener;

    public CameraController(DrawingView view, Document document, Camera camera) {
        this.camera = camera;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public float getZoom() {
        return camera.getScale();
    }

    /**
     * Centres a canvas of the given size in the view, as large as fits.
     */
    public void fit(int width, int height) {
        camera.setCanvasSize(width, height);
        // The Camera's own listener was already told by setCanvasSize; this informs the
        // controller's listener.
        notifyChanged();
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    private void notifyGestureEnd() {
        if (listener != null) {
            listener.onGestureEnd();
        }
    }

    @Override
    public void onStart(PointF point) {
        lastCentre.set(point);
    }

    @Override
    public void onMove(PointF point) {
        camera.translate(point.x - lastCentre.x, point.y - lastCentre.y);
        // Stored after the move, so the next move translates only by the new step.
        lastCentre.set(point);
        notifyChanged();
    }

    @Override
    public void onStart(PointF point1, PointF point2) {
        lastDistance = Geom.distance(point1, point2);
    }

    @Override
    public void onPointsChanged(PointF point1, PointF point2) {
    }

    @Override
    public void onMove(PointF point1, PointF point2) {
        float distance = Geom.distance(point1, point2);
        // A zero previous distance would divide by zero, so that step only records the distance.
        // For 200 then 300 pixels the factor is 1.5 about the midpoint.
        if (lastDistance > 0) {
            camera.scale(distance / lastDistance, (point1.x + point2.x) / 2f, (point1.y + point2.y) / 2f);
            notifyChanged();
        }
        // Stored on every step, so each step zooms by its own ratio and the product over a gesture
        // is the end distance over the start distance.
        lastDistance = distance;
    }

    @Override
    public void onEnd() {
        notifyGestureEnd();
    }
}
