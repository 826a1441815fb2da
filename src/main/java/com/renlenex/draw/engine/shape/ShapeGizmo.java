package com.renlenex.draw.engine.shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.canvasobjects.gizmo.GizmoFlags;
import com.renlenex.draw.util.Geom;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.res.R;

/**
 * Touch handling and frame for one placed shape: dragging its body moves it, the scale handle on
 * its second corner resizes it and a tap on the delete handle on its first corner removes it.
 * Shape corners are canvas points held in the shape's "x1", "y1", "x2", "y2" parameters.
 */
public class ShapeGizmo {

    public enum GestureType {
        DRAG,
        SCALE,
        DELETE
    }

    /** The same instance is returned by every handleTouch call. */
    private final GizmoFlags flags = new GizmoFlags();
    private final Shape shape;
    private final HandleBitmap scaleHandle;
    private final HandleBitmap deleteHandle;
    private final HandleBitmap dashStroke;
    private final float dashStrokeWidth;
    private final float handleRadius;
    private final PointF touch = new PointF();
    private final PointF last = new PointF();
    private final PointF corner = new PointF();
    private final PointF other = new PointF();
    private GestureType gestureType;

    public ShapeGizmo(Context context, Shape shape) {
        this.shape = shape;
        Resources res = context.getResources();
        scaleHandle = HandleBitmap.fromResource(res, R.drawable.ic_photo_handle_scale);
        deleteHandle = HandleBitmap.fromResource(res, R.drawable.ic_photo_handle_delete);
        dashStroke = HandleBitmap.fromResource(res, R.drawable.stroke_dash);
        dashStrokeWidth = res.getDimension(R.dimen.dash_stroke_width);
        handleRadius = res.getDimension(R.dimen.item_scale_handle_radius);
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * With forceScale a DOWN puts both corners on the touch and starts resizing from the second
     * one (a shape being drawn out). Reports locked while a gesture runs, pressed when the delete handle was
     * tapped, moved once the shape changed, and visible false for a tap outside the shape.
     */
    public GizmoFlags handleTouch(MotionEvent event, Camera camera, boolean forceScale) {
        touch.set(event.getX(), event.getY());
        camera.screenToWorld(touch);
        boolean visible = true;
        boolean pressed = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureType = forceScale ? GestureType.SCALE : hitTest(camera, touch.x, touch.y);
                if (forceScale) {
                    ShapeTool.setParam(shape, "x1", touch.x);
                    ShapeTool.setParam(shape, "y1", touch.y);
                    ShapeTool.setParam(shape, "x2", touch.x);
                    ShapeTool.setParam(shape, "y2", touch.y);
                }
                flags.setMoved(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureType == GestureType.DRAG) {
                    float dx = touch.x - last.x;
                    float dy = touch.y - last.y;
                    ShapeTool.setParam(shape, "x1", shape.getValue("x1") + dx);
                    ShapeTool.setParam(shape, "y1", shape.getValue("y1") + dy);
                    ShapeTool.setParam(shape, "x2", shape.getValue("x2") + dx);
                    ShapeTool.setParam(shape, "y2", shape.getValue("y2") + dy);
                    flags.setMoved(true);
                } else if (gestureType == GestureType.SCALE) {
                    ShapeTool.setParam(shape, "x2", touch.x);
                    ShapeTool.setParam(shape, "y2", touch.y);
                    flags.setMoved(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                pressed = gestureType == GestureType.DELETE;
                visible = gestureType != null || ShapeTool.getRect(shape).contains(touch.x, touch.y);
                gestureType = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                gestureType = null;
                break;
        }
        last.set(touch);
        flags.setGestureType(gestureType);
        flags.setLocked(gestureType != null);
        flags.setPressed(pressed);
        flags.setVisible(visible);
        return flags;
    }

    /**
     * Handles first, then the body. Handle radii are screen pixels, so they are divided by the
     * camera scale. Returns null on a miss.
     */
    private GestureType hitTest(Camera camera, float x, float y) {
        float radius = handleRadius / camera.getScale();
        if (Geom.distance(shape.getValue("x2"), shape.getValue("y2"), x, y) <= radius) {
            return GestureType.SCALE;
        }
        if (Geom.distance(shape.getValue("x1"), shape.getValue("y1"), x, y) <= radius) {
            return GestureType.DELETE;
        }
        RectF rect = ShapeTool.getRect(shape);
        return rect.contains(x, y) ? GestureType.DRAG : null;
    }

    /**
     * Draws the dashed frame and the two handles on screen.
     */
    public void draw(Camera camera) {
        RectF rect = ShapeTool.getRect(shape);
        float[] xs = {rect.left, rect.right, rect.right, rect.left};
        float[] ys = {rect.top, rect.top, rect.bottom, rect.bottom};
        float scale = dashStroke.width * dashStrokeWidth / dashStroke.height;
        for (int i = 0; i < 4; i++) {
            corner.set(xs[i], ys[i]);
            other.set(xs[(i + 1) % 4], ys[(i + 1) % 4]);
            camera.worldToScreen(corner);
            camera.worldToScreen(other);
            float length = Geom.distance(corner, other);
            // A unit normal of the edge, dashStrokeWidth long.
            float nx = -(other.y - corner.y) / Math.max(length, 1f) * dashStrokeWidth;
            float ny = (other.x - corner.x) / Math.max(length, 1f) * dashStrokeWidth;
            GizmoRenderer.getInstance().drawDashSegment(dashStroke, camera,
                    corner.x, corner.y, corner.x + nx, corner.y + ny,
                    other.x + nx, other.y + ny, other.x, other.y, length, scale);
        }
        corner.set(shape.getValue("x1"), shape.getValue("y1"));
        camera.worldToScreen(corner);
        GizmoRenderer.getInstance().drawHandle(camera, deleteHandle, corner.x, corner.y);
        corner.set(shape.getValue("x2"), shape.getValue("y2"));
        camera.worldToScreen(corner);
        GizmoRenderer.getInstance().drawHandle(camera, scaleHandle, corner.x, corner.y);
    }

    public void release() {
        scaleHandle.release();
        deleteHandle.release();
        dashStroke.release();
    }
}
