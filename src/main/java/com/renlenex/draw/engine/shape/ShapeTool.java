package com.renlenex.draw.engine.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.canvasobjects.gizmo.GizmoFlags;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.math.MatrixStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.params.ShapeParam;

/**
 * Places shapes of the current Shape by dragging on the canvas and edits them through a
 * ShapeGizmo; shapes stay editable, with their own undo and redo, until commit draws them into
 * the selected layer. Each placed shape is a copy of the current one whose parameters also hold
 * its corners ("x1", "y1", "x2", "y2", canvas pixels) and colour ("color_hi", "color_lo": the
 * upper and lower 16 bits, which a float holds exactly).
 */
public class ShapeTool extends BaseEngine {

    public interface Listener {
        void onShapesCleared();

        void onChanged();

        void onShapeRemoved();

        void onShapeAdded(Shape shape);

        void onShapeSelected(Shape shape);
    }

    private Listener listener;
    private DrawingEngine.ToggleListener toggleListener;
    private Shape shape;
    private int color;
    private List<Shape> shapes = new ArrayList<>();
    private final ArrayDeque<List<Shape>> undoStack = new ArrayDeque<>();
    private final ArrayDeque<List<Shape>> redoStack = new ArrayDeque<>();
    private ShapeGizmo gizmo;
    private MotionEvent downEvent;
    private boolean creating;
    /** Set by commit: the shapes are drawn into the layer and kept for the history entry. */
    private boolean committed;
    private final GestureDetector gestureDetector;

    public ShapeTool(Document document, DrawingView view, Camera camera, Project project) {
        super(document, view, camera);
        this.color = document.getColor();
        gestureDetector = new GestureDetector() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                if (state == GestureDetectorState.DISABLED) return;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        state = onDown(event) ? GestureDetectorState.HANDLING : GestureDetectorState.POSSIBLE;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger leaves the canvas to the camera gestures.
                        if (state == GestureDetectorState.POSSIBLE) {
                            state = GestureDetectorState.DEFAULT;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (state == GestureDetectorState.POSSIBLE && startShape()) {
                            state = GestureDetectorState.HANDLING;
                        }
                        if (state == GestureDetectorState.HANDLING) {
                            gizmo.handleTouch(event, ShapeTool.this.camera, false);
                            notifyChanged();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (state == GestureDetectorState.HANDLING) {
                            onUp(gizmo.handleTouch(event, ShapeTool.this.camera, false));
                        } else if (gizmo != null && !gizmo.handleTouch(event, ShapeTool.this.camera, false).isVisible()) {
                            // A tap away from the selected shape deselects it.
                            setGizmo(null);
                            notifyChanged();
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

    public void setToggleListener(DrawingEngine.ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    /**
     * The selected shape, or the shape new ones are made from when none is selected.
     */
    public Shape getCurrentShape() {
        return gizmo != null ? gizmo.getShape() : shape;
    }

    /**
     * New shapes take the colour, and so does the selected one.
     */
    public void setColor(int color) {
        this.color = color;
        if (gizmo != null && !committed) {
            pushUndo();
            setColor(gizmo.getShape(), color);
            notifyChanged();
        }
    }

    /**
     * The shapes still being edited; none once they are committed.
     */
    public int getShapeCount() {
        return committed ? 0 : shapes.size();
    }

    public List<Shape> getShapes() {
        return shapes;
    }

    /**
     * The canvas area all shapes cover (empty with no shapes).
     */
    public RectF getBounds() {
        RectF bounds = new RectF();
        for (Shape placed : shapes) {
            bounds.union(getRect(placed));
        }
        return bounds;
    }

    public boolean isEditing() {
        return !committed && (!shapes.isEmpty() || !undoStack.isEmpty() || !redoStack.isEmpty());
    }

    public void undo() {
        if (undoStack.isEmpty()) return;
        redoStack.push(shapes);
        shapes = undoStack.pop();
        setGizmo(null);
        notifyChanged();
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        undoStack.push(shapes);
        shapes = redoStack.pop();
        setGizmo(null);
        notifyChanged();
    }

    /**
     * Draws the shapes into the selected layer. They stay in getShapes() for the history entry
     * until reset, or until the next shape is placed.
     */
    public void commit() {
        if (committed || shapes.isEmpty()) return;
        drawShapes(view.getContext(), shapes, document.getSelectedLayer().getBitmap());
        committed = true;
        undoStack.clear();
        redoStack.clear();
        setGizmo(null);
        notifyChanged();
    }

    public void reset() {
        shapes = new ArrayList<>();
        committed = false;
        undoStack.clear();
        redoStack.clear();
        setGizmo(null);
        if (listener != null) {
            listener.onShapesCleared();
        }
        toggle();
    }

    /**
     * A DOWN on the selected shape's gizmo, or on another shape, starts editing it (true).
     * Otherwise the point is kept: a move from it draws out a new shape.
     */
    private boolean onDown(MotionEvent event) {
        if (gizmo != null && gizmo.handleTouch(event, camera, false).isLocked()) {
            pushUndo();
            return true;
        }
        PointF point = new PointF(event.getX(), event.getY());
        camera.screenToWorld(point);
        for (int i = shapes.size() - 1; i >= 0 && !committed; i--) {
            if (getRect(shapes.get(i)).contains(point.x, point.y)) {
                setGizmo(new ShapeGizmo(view.getContext(), shapes.get(i)));
                gizmo.handleTouch(event, camera, false);
                pushUndo();
                if (listener != null) {
                    listener.onShapeSelected(gizmo.getShape());
                }
                return true;
            }
        }
        if (downEvent != null) {
            downEvent.recycle();
        }
        downEvent = MotionEvent.obtain(event);
        return false;
    }

    /**
     * Places a new shape drawn out from the kept DOWN point. Hidden or locked layers, or no
     * current shape, place nothing.
     */
    private boolean startShape() {
        BitmapLayer layer = document.getSelectedLayer();
        if (shape == null || downEvent == null || layer == null || layer.isLocked() || !layer.isVisible()) return false;
        if (committed) {
            shapes = new ArrayList<>();
            committed = false;
        }
        pushUndo();
        Shape placed = new Shape(shape);
        setColor(placed, color);
        shapes.add(placed);
        setGizmo(new ShapeGizmo(view.getContext(), placed));
        gizmo.handleTouch(downEvent, camera, true);
        creating = true;
        return true;
    }

    private void onUp(GizmoFlags flags) {
        Shape edited = gizmo.getShape();
        if (flags.isPressed()) {
            shapes.remove(edited);
            setGizmo(null);
            if (listener != null) {
                listener.onShapeRemoved();
            }
        } else if (creating) {
            if (listener != null) {
                listener.onShapeAdded(edited);
            }
        } else if (!flags.isMoved()) {
            // Selecting without changing anything leaves no undo step.
            undoStack.pop();
        }
        creating = false;
        notifyChanged();
    }

    /**
     * Saves copies of the shapes as they are now; the live shapes go on being edited.
     */
    private void pushUndo() {
        List<Shape> saved = new ArrayList<>();
        for (Shape placed : shapes) {
            saved.add(new Shape(placed));
        }
        undoStack.push(saved);
        redoStack.clear();
    }

    private void setGizmo(ShapeGizmo gizmo) {
        if (this.gizmo != null && this.gizmo != gizmo) {
            this.gizmo.release();
        }
        this.gizmo = gizmo;
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onChanged();
        }
        toggle();
    }

    private void toggle() {
        if (toggleListener != null) {
            toggleListener.onToggle(!undoStack.isEmpty(), !redoStack.isEmpty());
        }
    }

    static void setParam(Shape shape, String name, float value) {
        List<ShapeParam> children = shape.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).name.equals(name)) {
                children.set(i, new ShapeParam(name, value));
                return;
            }
        }
        children.add(new ShapeParam(name, value));
    }

    private static void setColor(Shape shape, int color) {
        setParam(shape, "color_hi", color >>> 16);
        setParam(shape, "color_lo", color & 0xffff);
    }

    /**
     * The corners' canvas rectangle, with top < bottom (top is the lower canvas y).
     */
    static RectF getRect(Shape shape) {
        RectF rect = new RectF(shape.getValue("x1"), shape.getValue("y1"), shape.getValue("x2"), shape.getValue("y2"));
        rect.sort();
        return rect;
    }

    /**
     * Draws placed shapes into target (canvas pixels): a line between the corners for a line
     * stroke, an oval for oval types, otherwise a rectangle; outlined when the shape has a
     * "stroke_width", else filled. Also replays a ShapesAction.
     */
    public static void drawShapes(Context context, List<Shape> shapes, HandleBitmap target) {
        MatrixStack transform = new MatrixStack();
        for (Shape placed : shapes) {
            float stroke = placed.getValue("stroke_width");
            RectF rect = getRect(placed);
            rect.inset(-stroke, -stroke);
            int width = Math.max(1, (int) Math.ceil(rect.width()));
            int height = Math.max(1, (int) Math.ceil(rect.height()));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(((int) placed.getValue("color_hi") << 16) | (int) placed.getValue("color_lo"));
            paint.setStyle(stroke > 0 || placed.isLineStroke() ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(Math.max(stroke, 1f));
            // Bitmap rows run up the canvas: row 0 is the rectangle's lower edge.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            RectF local = getRect(placed);
            local.offset(-rect.left, -rect.top);
            if (placed.isLineStroke()) {
                canvas.drawLine(placed.getValue("x1") - rect.left, placed.getValue("y1") - rect.top,
                        placed.getValue("x2") - rect.left, placed.getValue("y2") - rect.top, paint);
            } else if (placed.getType().contains("oval") || placed.getType().contains("circle")) {
                canvas.drawOval(local, paint);
            } else {
                canvas.drawRect(local, paint);
            }
            HandleBitmap texture = HandleBitmap.create(bitmap);
            bitmap.recycle();
            BlendMode mode = placed.getBlendMode() != null ? placed.getBlendMode() : BlendMode.NORMAL;
            GizmoRenderer.getInstance().draw(texture, 1f, mode, transform, target, rect.left, rect.top, width, height);
            texture.release();
        }
    }

    /**
     * The layer with the shapes still being edited drawn over it.
     */
    @Override
    public void copyLayer(BitmapLayer srcLayer, BitmapLayer dstLayer) {
        if (copyLayerAsIs(srcLayer, dstLayer) && !committed) {
            drawShapes(view.getContext(), shapes, dstLayer.getBitmap());
        }
    }

    /**
     * Draws the selected shape's frame and handles on screen.
     */
    @Override
    public void drawOverlay() {
        if (gizmo != null) {
            gizmo.draw(camera);
        }
    }

    @Override
    public void release() {
        setGizmo(null);
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }
}
