/*
 * Turns stroke callbacks into brush stamps on the selected layer. onStrokeStart checks the layer,
 * prepares a tinted tip and places the first stamp; onStrokeMove maps each screen point to the
 * canvas and walks the segment in spacing steps; onStrokeEnd hands the collected points to the
 * listener as a BrushStrokeAction. Each stamp is drawn at once into the layer and also appended to
 * points, and the touched area is gathered in dirty and reported after each call.
 */
package myobfuscated.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryGizmo;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryLayout;
import com.renlenex.draw.engine.canvasobjects.gizmo.TouchResult;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.MatrixStack;
import com.renlenex.draw.util.math.Rectangle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import myobfuscated.actions.Action;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

/**
 * Paints the selected layer by stamping the brush tip along the stroke (screen points from the
 * stroke detector, mapped to the canvas). With symmetry each stamp is repeated at its mirror
 * copies. A finished stroke is reported as one BrushStrokeAction.
 */
public class BrushTool extends BaseEngine {

    /**
     * Callbacks for the host; each is skipped when no listener is set, including the action for a
     * finished stroke.
     */
    public interface Listener {
        void onDirtyRect(Rectangle rect);

        void onAction(Action action);

        void onStrokeStarted();

        void onRotate(PointF p, float degree);

        void onStrokeFinished();
    }

    private Listener listener;
    private BrushData brush = new BrushData(0, null, 20f, 0.1f, 1f, BlendMode.NORMAL);
    private HandleBitmap tip;
    private int tipColor;
    private SymmetryLayout symmetry;
    private SymmetryGizmo symmetryGizmo;
    private final MatrixStack transform = new MatrixStack();
    private final PointF point = new PointF();
    private final PointF last = new PointF();
    /** Distance walked since the last stamp. */
    private float travelled;
    private boolean stroking;
    /** Canvas x, y, pressure of every stamp of the stroke, mirror copies included. */
    private float[] points = new float[96];
    /**
     * Number of floats used in points, always a multiple of three.
     */
    private int count;
    /**
     * Union of stamp areas since the last report.
     */
    private Rectangle dirty = new Rectangle();
    private final GestureDetector gestureDetector;

    public BrushTool(Document document, DrawingView view, Camera camera) {
        super(document, view, camera);
        // Touches on the symmetry gizmo move or turn the axes instead of painting.
        gestureDetector = new GestureDetector() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                // Without a gizmo, or while disabled, the event is left alone.
                if (symmetryGizmo == null || state == GestureDetectorState.DISABLED) return;
                TouchResult result = symmetryGizmo.onTouch(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only a down that hits the gizmo starts handling; moves and ups act only
                        // in that state.
                        state = result.isActive() ? GestureDetectorState.HANDLING : GestureDetectorState.DEFAULT;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (state == GestureDetectorState.HANDLING && listener != null) {
                            listener.onRotate(symmetry.getCenter(), symmetry.getBaseAngle());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A tap on the delete handle turns symmetry off.
                        if (state == GestureDetectorState.HANDLING && !result.isHandled()) {
                            setSymmetry(null, null, 0f);
                        }
                        state = GestureDetectorState.DEFAULT;
                        break;
                }
            }
        };
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setBrush(Context context, BrushData brush) {
        this.brush = brush;
        // Dropping the tip makes the next stroke build one for the new brush.
        releaseTip();
    }

    /**
     * A null layout turns symmetry off. A null origin puts the centre in the canvas middle.
     */
    public void setSymmetry(SymmetryLayout layout, PointF origin, float angle) {
        // The old gizmo is released before any new one is made, also when only the layout changes.
        if (symmetryGizmo != null) {
            symmetryGizmo.release();
            symmetryGizmo = null;
        }
        symmetry = layout;
        if (layout != null) {
            layout.configure(document.getWidth(), document.getHeight(), origin, angle);
            symmetryGizmo = SymmetryGizmo.create(view.getContext(), layout);
        }
    }

    public boolean hasActiveStroke() {
        return stroking;
    }

    /**
     * The mirror lines are kept in screen space, so they follow the camera.
     */
    public void onCameraChanged() {
        if (symmetry != null) {
            symmetry.updateMirrorLines();
        }
    }

    /**
     * Hidden or locked layers are not painted.
     */
    public void onStrokeStart(float x, float y, float pressure) {
        BitmapLayer layer = document.getSelectedLayer();
        // On refusal nothing is set up and stroking is not set, so later moves and the end are
        // ignored.
        if (!enabled || layer == null || layer.isLocked() || !layer.isVisible()) return;
        // The tip is rebuilt only when missing or when the document colour differs from the one it
        // was tinted with.
        if (tip == null || tipColor != document.getColor()) {
            releaseTip();
            tipColor = document.getColor();
            tip = createTip(view.getContext(), brush, tipColor);
        }
        stroking = true;
        count = 0;
        travelled = 0f;
        toCanvas(x, y);
        // last starts at the touch point and travelled at 0, so the next stamp falls one full
        // spacing step further along.
        last.set(point);
        addStamp(point.x, point.y, pressure);
        flushDirty();
        if (listener != null) {
            listener.onStrokeStarted();
        }
    }

    /**
     * The history points (older moves batched into this event) are walked before (x, y).
     */
    public void onStrokeMove(float x, float y, float velocity, float pressure, PointF[] history, int historySize) {
        if (!stroking) return;
        for (int i = 0; i < historySize; i++) {
            lineTo(history[i].x, history[i].y, pressure);
        }
        lineTo(x, y, pressure);
        flushDirty();
    }

    public void onStrokeEnd() {
        if (!stroking) return;
        stroking = false;
        if (listener != null) {
            // The action gets a copy trimmed to count, so the buffer can be reused by the next
            // stroke; zoom is the camera scale when the stroke ends.
            listener.onAction(new BrushStrokeAction(brush, tipColor, camera.getScale(), Arrays.copyOf(points, count)));
            listener.onStrokeFinished();
        }
    }

    /**
     * A tap paints a single stamp (and its mirror copies) as a stroke of its own.
     */
    public void onTap(float x, float y) {
        // A pressure of -1 is read as full pressure by addStamp.
        onStrokeStart(x, y, -1f);
        onStrokeEnd();
    }

    private void toCanvas(float x, float y) {
        point.set(x, y);
        camera.screenToWorld(point);
    }

    /**
     * Stamps every spacing step from the last point to the screen point (x, y).
     */
    private void lineTo(float x, float y, float pressure) {
        toCanvas(x, y);
        float distance = Geom.distance(last.x, last.y, point.x, point.y);
        // At least one canvas pixel between stamps, e.g. size 20 and spacing 0.1 give a step of 2.
        float step = Math.max(1f, brush.size * brush.spacing);
        // Unit direction; the 1e-6 floor avoids dividing by zero when the point has not moved, and
        // then no stamp is made because the first position is above 0.
        float dx = (point.x - last.x) / Math.max(distance, 1e-6f);
        float dy = (point.y - last.y) / Math.max(distance, 1e-6f);
        // The first stamp of this segment goes where the previous segment's leftover reaches one
        // step.
        float at = step - travelled;
        while (at <= distance) {
            addStamp(last.x + dx * at, last.y + dy * at, pressure);
            at += step;
        }
        // Keeps the distance past the last stamp, always from 0 up to the step, e.g. step 2,
        // leftover 0.5 and distance 5 stamp at 1.5 and 3.5 and leave 1.5 for the next segment.
        travelled = distance - (at - step);
        last.set(point);
    }

    private void addStamp(float x, float y, float pressure) {
        // Negative pressure, as from onTap, stands for full pressure.
        float p = pressure < 0 ? 1f : pressure;
        int copies = symmetry != null ? symmetry.getCopyCount() : 1;
        HandleBitmap target = document.getSelectedLayer().getBitmap();
        for (int i = 0; i < copies; i++) {
            PointF mapped = symmetry != null ? symmetry.mapPoint(x, y, i) : new PointF(x, y);
            // Doubles the buffer when the next triple would not fit; it starts at 96 floats, room
            // for 32 stamps.
            if (count + 3 > points.length) {
                points = Arrays.copyOf(points, points.length * 2);
            }
            points[count++] = mapped.x;
            points[count++] = mapped.y;
            points[count++] = p;
            // Grows the dirty area by half the stamp size plus one pixel of margin, e.g. size 20
            // at pressure 0.5 gives radius 6.
            dirty.union(mapped.x, mapped.y, brush.size * p / 2f + 1f);
            stamp(tip, brush, mapped.x, mapped.y, p, target, transform);
        }
    }

    private void flushDirty() {
        if (!dirty.isEmpty() && listener != null) {
            listener.onDirtyRect(dirty);
        }
        // A new Rectangle is made each time, so the object handed to the listener is not changed
        // afterwards.
        dirty = new Rectangle();
    }

    /**
     * The tip texture: the brush's alpha shape (a disc with no texture) tinted with the colour.
     */
    static HandleBitmap createTip(Context context, BrushData brush, int color) {
        Bitmap shape = null;
        if (brush.texture != null) {
            try (InputStream in = context.getAssets().open(brush.texture)) {
                shape = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {
                // falls back to the round tip
            }
        }
        // With no texture or an unreadable one, a 64 × 64 antialiased disc filling the bitmap
        // becomes the shape.
        if (shape == null) {
            shape = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
            new Canvas(shape).drawCircle(32f, 32f, 32f, disc);
        }
        Bitmap tinted = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps the shape's alpha and replaces its colour with the given one.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(shape, 0f, 0f, paint);
        HandleBitmap result = HandleBitmap.create(tinted);
        shape.recycle();
        tinted.recycle();
        return result;
    }

    /**
     * Draws one stamp centred on canvas point (x, y), its size scaled by pressure.
     */
    static void stamp(HandleBitmap tip, BrushData brush, float x, float y, float pressure, HandleBitmap target, MatrixStack transform) {
        // Pressure scales the square's side, e.g. size 20 at pressure 0.5 gives a 10-pixel square
        // from x - 5, y - 5.
        float size = brush.size * pressure;
        // Reset to identity so nothing left in the shared stack affects the stamp.
        transform.peek().reset();
        GizmoRenderer.getInstance().draw(tip, brush.opacity, brush.blendMode, transform, target, x - size / 2f, y - size / 2f, size, size);
    }

    @Override
    public void copyLayer(BitmapLayer srcLayer, BitmapLayer dstLayer) {
        copyLayerAsIs(srcLayer, dstLayer);
    }

    /**
     * Draws the symmetry axes and handles over the canvas.
     */
    @Override
    public void drawOverlay() {
        if (symmetryGizmo != null) {
            symmetryGizmo.draw(true);
        }
    }

    private void releaseTip() {
        if (tip != null) {
            tip.release();
            tip = null;
        }
    }

    @Override
    public void release() {
        releaseTip();
        if (symmetryGizmo != null) {
            symmetryGizmo.release();
            symmetryGizmo = null;
        }
    }
}
