/*
 * Turns touches into edits of one CanvasItem's ItemTransform and draws that item's transform
 * handles. handleTouch maps each touch to world coordinates through the camera and picks a gesture
 * by hit-testing handle spots around the item. Later MOVE events turn the change between the
 * previous and current touch points into a translate, rotate, scale or pinch on the transform. The
 * gesture, the first pointer id, the down point and the prev/current point pairs persist between
 * calls, so one object must receive one touch stream's events in order. drawGizmo maps the item's
 * local corners through the transform and camera to screen space and hands dashed edges and handle
 * bitmaps to GizmoRenderer. Scratch points are shared fields, so calls must not overlap.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.canvasobjects.CanvasItem;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Vector2;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.res.R;

/**
 * Holds all gesture state for the single item passed to create; the item and its camera are fixed
 * for the object's life.
 */
public class ItemGizmo {

    /**
     * DRAG moves the body, SCALE_PROP scales both axes from the corner handle, SCALE_L/T/R/B
     * stretch one axis from an edge-midpoint handle, ROTATE turns about the center, PINCH is the
     * two-finger gesture and DELETE marks a press on the delete handle.
     */
    private enum GestureType {
        DRAG,
        SCALE_PROP,
        SCALE_L,
        SCALE_T,
        SCALE_R,
        SCALE_B,
        ROTATE,
        PINCH,
        DELETE
    }

    private static final String TAG = ItemGizmo.class.getSimpleName();

    private static final float SIN_45 = (float) Math.sin(Math.toRadians(45));

    /**
     * The same instance is filled and returned by every handleTouch call, so callers must read it
     * before passing the next event.
     */
    private final GizmoFlags result = new GizmoFlags();

    /**
     * A null gestureType means no gesture owns the touch; DOWN, POINTER_DOWN and POINTER_UP set it
     * and UP clears it.
     */
    private GestureType gestureType;
    /**
     * Id of the first finger at ACTION_DOWN, compared in POINTER_UP to tell whether that finger is
     * the one lifting.
     */
    private int pointerId;

    private Paint paint;

    // Handle bitmaps
    private HandleBitmap scaleHandle;
    private HandleBitmap rotateHandle;
    private HandleBitmap distortHandle;
    private HandleBitmap deleteHandle;
    private HandleBitmap dashStroke;

    // Current and previous touch points
    private PointF prevPoints[] = new PointF[2];
    /**
     * Slot 0 is the first pointer and slot 1 the second; slot 1 changes only while two or more
     * pointers are down, so with one finger it keeps an older value.
     */
    private PointF currentPoints[] = new PointF[2];

    /**
     * Scratch points reused by the drag, rotate, scale, pinch and drawing code; their contents are
     * valid only inside the method that last set them.
     */
    private final PointF tempPointA = new PointF();
    private final PointF tempPointB = new PointF();
    private final PointF tempPointC = new PointF();
    private final PointF tempPointD = new PointF();

    // Pinch pivot before and after the move
    private final PointF pivotPoint = new PointF();
    private final PointF pivotPointTarget = new PointF();
    /**
     * Holds the transform's translation while applyPinch runs it through the pivot matrix.
     */
    private final float[] mappedPoints = new float[2];
    private final float[] pointBuffer = new float[2];
    /**
     * Rebuilt from scratch on every pinch step with setScale, so no earlier step leaks into it.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Shared scratch point: hitTest, ROTATE, ACTION_UP and drawGizmo all overwrite it, so its
     * value cannot be relied on across those calls.
     */
    private final PointF localPoint = new PointF();
    private final RectF bounds = new RectF();

    private Camera mapper;
    private CanvasItem item;

    private Vector2 tmpVector = new Vector2();
    private PointF downPoint = new PointF();
    /**
     * Set true on ACTION_DOWN and cleared by any drag, rotate or scale move or by a second finger;
     * ACTION_UP treats the touch as a tap only while it is still true.
     */
    private boolean tapCandidate;
    private float dashStrokeWidth;
    /**
     * Handle radii come from dimension resources in pixels; hitTest divides them by the camera
     * scale to compare them in world units.
     */
    private final float scaleHandleRadius;
    private final float scaleHandleAltRadius;
    private final float rotateHandleRadius;
    private final float deleteHandleRadius;
    private final float distortHandleInsideRadius;
    private final float distortHandleOutsideRadius;

    /**
     * Loads the handle bitmaps and every dimension once; filling both point arrays here keeps the
     * later set() calls from meeting null slots.
     */
    private ItemGizmo(Camera cam, Context context, CanvasItem item) {
        this.item = item;
        this.mapper = cam;

        final Resources resources = context.getResources();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        scaleHandle = HandleBitmap.fromResource(resources, R.drawable.ic_photo_handle_scale);
        rotateHandle = HandleBitmap.fromResource(resources, R.drawable.ic_photo_handle_rotate);
        distortHandle = HandleBitmap.fromResource(resources, R.drawable.ic_photo_distort_handle);
        deleteHandle = HandleBitmap.fromResource(resources, R.drawable.ic_photo_handle_delete);
        dashStroke = HandleBitmap.fromResource(resources, R.drawable.stroke_dash);
        dashStrokeWidth = resources.getDimension(R.dimen.dash_stroke_width);
        
        scaleHandleRadius = resources.getDimension(R.dimen.item_scale_handle_radius);
        scaleHandleAltRadius = resources.getDimension(R.dimen.item_scale_handle_alt_radius);
        rotateHandleRadius = resources.getDimension(R.dimen.item_rotate_handle_radius);
        deleteHandleRadius = resources.getDimension(R.dimen.item_delete_handle_radius);
        distortHandleInsideRadius = resources.getDimension(R.dimen.item_distort_handle_inside_radius);
        distortHandleOutsideRadius = resources.getDimension(R.dimen.item_distort_handle_outside_radius);

        prevPoints[0] = new PointF();
        prevPoints[1] = new PointF();
        currentPoints[0] = new PointF();
        currentPoints[1] = new PointF();
    }

    /**
     * Sole way to obtain an instance, since the constructor is private.
     */
    public static ItemGizmo create(Camera cam, Context context, CanvasItem item) {
        return new ItemGizmo(cam, context, item);
    }

    public CanvasItem getItem() {
        return item;
    }

    /**
     * Returns flags where locked means a gesture owns the touch, visible false means a tap landed
     * outside the item or on delete, and pressed means the delete handle was tapped. DRAG, pinch
     * and edge scaling use the camera argument, while ROTATE and SCALE_PROP convert through the
     * camera captured at creation.
     */
    public GizmoFlags handleTouch(MotionEvent event, Camera camera,
                                  boolean forceDrag) {
        final int action = event.getActionMasked();
        final ItemTransform transform = item.getTransform();
        boolean locked = false;
        boolean visible = true;
        boolean pressed = false;

        // The first pointer is always read; the second is read only when present, so slot 1
        // otherwise keeps its previous contents.
        currentPoints[0].set(event.getX(0), event.getY(0));
        if (event.getPointerCount() > 1) {
            currentPoints[1].set(event.getX(1), event.getY(1));
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // forceDrag skips hit testing and always starts a DRAG, even when the touch is
                // outside the item.
                if (forceDrag) {
                    gestureType = GestureType.DRAG;
                } else {
                    gestureType = hitTest(camera, currentPoints[0].x, currentPoints[0].y);
                }
                // Only the first pointer's id is stored; a second finger added later is not
                // recorded here.
                pointerId = event.getPointerId(0);
                // Locked whenever the touch hit a handle or the item body, or forceDrag was set,
                // so the caller can claim the event stream.
                locked = gestureType != null;
                downPoint.set(currentPoints[0]);
                tapCandidate = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // With no gesture the MOVE changes nothing, but the point copy at the end of the
                // method still runs.
                if (gestureType == null)
                    break;

                locked = true;
                switch (gestureType) {
                    case DRAG:
                        tempPointA.set(currentPoints[0]);
                        tempPointB.set(prevPoints[0]);

                        // Both points are converted before subtracting, so the delta is in world
                        // units and the item follows the finger at any zoom.
                        camera.screenToWorld(tempPointA);
                        camera.screenToWorld(tempPointB);

                        float movex = tempPointA.x - tempPointB.x;
                        float movey = tempPointA.y - tempPointB.y;
                        transform.translate(movex, movey);
                        tapCandidate = false;
                        break;

                    // Rotates by the change in angle of the finger around the item center; with
                    // the center at (0,0), prev at (10,0) gives angle 0 and current at (0,10)
                    // gives pi/2, so the transform rotates by 90 degrees.
                    case ROTATE:
                        // center of rotation
                        placeCenter(localPoint);

                        // prev point in canvas coordinates
                        tempPointA.set(prevPoints[0].x, prevPoints[0].y);
                        mapper.screenToWorld(tempPointA);

                        // cur point in canvas coordinates
                        tempPointB.set(currentPoints[0].x, currentPoints[0].y);
                        mapper.screenToWorld(tempPointB);

                        // find angle difference
                        final double prevAngle = Math.atan2(tempPointA.y - localPoint.y, tempPointA.x - localPoint.x);
                        final double curAngle = Math.atan2(tempPointB.y - localPoint.y, tempPointB.x - localPoint.x);
                        final double angle = curAngle - prevAngle;

                        transform.rotate((float) Math.toDegrees(angle));
                        tapCandidate = false;
                        break;

                    // tapCandidate needs no reset here because the POINTER_DOWN that started the
                    // pinch already cleared it.
                    case PINCH:
                        applyPinch(camera);
                        break;

                    case SCALE_R:
                    case SCALE_T:
                    case SCALE_L:
                    case SCALE_B:
                        applyScaleHandle(gestureType, camera);
                        tapCandidate = false;
                        break;

                    case SCALE_PROP:
                        applyProportionalScale();
                        tapCandidate = false;
                        break;

                    // Only DELETE reaches here; moving on the delete handle reports unlocked but
                    // keeps gestureType and tapCandidate, so the following UP can still count as a
                    // tap on it.
                    default:
                        locked = false;
                        break;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The lift point goes to world space because containsPoint is tested in world
                // coordinates.
                tmpVector.set(currentPoints[0].x, currentPoints[0].y);
                camera.screenToWorld(tmpVector);
                localPoint.set(tmpVector.x, tmpVector.y);

                // A tap needs at most 500 ms between down and up and at most 100 screen pixels
                // between down and lift points; lifting 60 px away after 300 ms counts, 120 px
                // away does not.
                if (tapCandidate && event.getEventTime() - event.getDownTime() <= 500
                        && Geom.distance(downPoint.x, downPoint.y, event.getX(), event.getY()) <= 100) {
                    // A delete tap reports pressed and hides the gizmo, a tap outside the item
                    // only hides it, and a tap inside leaves it visible.
                    if (gestureType == GestureType.DELETE) {
                        pressed = true;
                        visible = false;
                    } else if (!item.containsPoint(localPoint.x, localPoint.y)) {
                        visible = false;
                    }
                }
                gestureType = null;
                break;
            // A second finger turns the gesture into PINCH when either finger lands on any handle
            // or the body other than ROTATE; if neither does, the current gesture is kept, and an
            // ongoing pinch is left as is.
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                if (gestureType != GestureType.PINCH) {
                    // Each hitTest call overwrites localPoint.
                    GestureType secondHit = hitTest(camera, currentPoints[1].x, currentPoints[1].y);
                    GestureType firstHit = hitTest(camera, currentPoints[0].x, currentPoints[0].y);
                    boolean secondGrabs = secondHit != null && secondHit != GestureType.ROTATE;
                    boolean firstGrabs = firstHit != null && firstHit != GestureType.ROTATE;
                    if (secondGrabs || firstGrabs) {
                        gestureType = GestureType.PINCH;
                    }
                }
                locked = gestureType != null;
                break;
            // Reloads the remaining fingers into both point slots first so the next MOVE measures
            // from where they are now rather than jumping.
            case MotionEvent.ACTION_POINTER_UP: {
                updateTouchPoints(event);
                if (pointerId == event.getPointerId(event.getActionIndex())) {
                    gestureType = null;
                }
                // getPointerCount still counts the lifting finger, so 2 means one finger remains
                // and is hit-tested alone, while 3 or more means two remain and they pinch only if
                // one of them is on the item body.
                int pointerCount = event.getPointerCount();
                if (pointerCount == 2) {
                    gestureType = hitTest(camera, currentPoints[0].x, currentPoints[0].y);
                } else {
                    if (hitTest(camera, currentPoints[0].x, currentPoints[0].y) == GestureType.DRAG
                            || hitTest(camera, currentPoints[1].x, currentPoints[1].y) == GestureType.DRAG) {
                        gestureType = GestureType.PINCH;
                    } else {
                        gestureType = null;
                    }
                }
                locked = gestureType != null;
                break;
            }
        }

        // Copying current into prev after every event makes the next MOVE apply only the motion
        // since this event.
        prevPoints[0].set(currentPoints[0]);
        prevPoints[1].set(currentPoints[1]);

        // Set gesture result flags
        result.setVisible(visible);
        result.setLocked(locked);
        result.setPressed(pressed);
        return result;
    }

    /**
     * Scales both axes by how far the finger moved along the line between the bottom-right corner
     * and the item center, both taken in world space.
     */
    private void applyProportionalScale() {
        final ItemTransform transform = item.getTransform();

        // item center and corner
        tempPointA.set(0, 0);
        tempPointB.set(item.getOriginalWidth() / 2, -item.getOriginalHeight() / 2);
        mapPoint(tempPointA);
        mapPoint(tempPointB);

        tempPointC.set(prevPoints[0].x, prevPoints[0].y);
        mapper.screenToWorld(tempPointC);

        tempPointD.set(currentPoints[0].x, currentPoints[0].y);
        mapper.screenToWorld(tempPointD);

        // Angle between the finger's motion and the corner-to-center line; only its cosine is used
        // below.
        float angleDiff = Geom.angle(tempPointC, tempPointD) - Geom.angle(tempPointB, tempPointA);
        angleDiff = Math.abs(angleDiff);

        float drag = Geom.distance(tempPointC, tempPointD);
        float cos = (float) Math.cos(angleDiff);
        Geom.sign(cos);
        float centreToCorner = Geom.distance(tempPointB, tempPointA);

        // With centreToCorner 100 and drag 10, cos 1 gives (100-10)/100 = 0.9, cos -1 gives 1.1
        // and cos 0 gives 1, so motion across that line leaves the size unchanged.
        float scale = ((centreToCorner - cos * (drag * cos * cos)) / centreToCorner);

        transform.scale(scale, scale);
    }

    /**
     * Both touch points are taken to item-local coordinates (screen to world, then the inverse
     * item transform), so dist is measured along the item's own axis whatever its rotation.
     */
    private void applyScaleHandle(GestureType gestureType,
                                  Camera camera) {
        final ItemTransform transform = item.getTransform();

        tempPointA.set(prevPoints[0].x, prevPoints[0].y);
        camera.screenToWorld(tempPointA);
        mapPointInverse(tempPointA);

        tempPointB.set(currentPoints[0].x, currentPoints[0].y);
        camera.screenToWorld(tempPointB);
        mapPointInverse(tempPointB);

        float dist;
        float scale;

        // Each case takes dist as positive when the finger moves away from the center on that
        // handle's side, with SCALE_T on the +y handle and SCALE_B on the -y handle as hitTest
        // assigns them. For SCALE_R with original width 200, a 20-unit local drag gives scale 1.1.
        // The center then moves by half the drag along that axis: (dist/2, 0) is mapped to world
        // and set as the new translation.
        switch (gestureType) {
            case SCALE_R:
                dist = tempPointB.x - tempPointA.x;
                scale = 1 + dist / item.getOriginalWidth();
                localPoint.set(dist / 2, 0);
                mapPoint(localPoint);
                transform.scale(scale, 1);
                transform.setTranslate(localPoint.x, localPoint.y);
                break;

            case SCALE_B:
                dist = tempPointA.y - tempPointB.y;
                scale = 1 + dist / item.getOriginalHeight();
                localPoint.set(0, -dist / 2);
                mapPoint(localPoint);
                transform.scale(1, scale);
                transform.setTranslate(localPoint.x, localPoint.y);
                break;

            case SCALE_L:
                dist = tempPointA.x - tempPointB.x;
                scale = 1 + dist / item.getOriginalWidth();
                localPoint.set(-dist / 2, 0);
                mapPoint(localPoint);
                transform.scale(scale, 1);
                transform.setTranslate(localPoint.x, localPoint.y);
                break;

            case SCALE_T:
                dist = tempPointB.y - tempPointA.y;
                scale = 1 + dist / item.getOriginalHeight();
                localPoint.set(0, dist / 2);
                mapPoint(localPoint);
                transform.scale(1, scale);
                transform.setTranslate(localPoint.x, localPoint.y);
                break;
        }
    }

    /**
     * Copies the positions of the pointers other than the one lifting into slots 0 and 1, at most
     * two, setting prev equal to current so the next delta starts at zero. With one pointer left,
     * slot 1 keeps its older value.
     */
    private void updateTouchPoints(MotionEvent event) {
        int index = 0;
        for (int i = 0; i < event.getPointerCount() && index < 2; ++i) {
            if (i == event.getActionIndex())
                continue;
            prevPoints[index].set(event.getX(i), event.getY(i));
            currentPoints[index].set(prevPoints[index]);
            ++index;
        }
    }

    /**
     * Applies a whole two-finger step: scale from the change in finger distance, rotation from the
     * change in angle of the line between the fingers, and a translation that keeps the item
     * following the midpoint of the fingers.
     */
    private void applyPinch(Camera cam) {
        ItemTransform transform = item.getTransform();

        //---------------------------------------------------------
        // get points in camera coordinates
        // ---------------------------------------------------------
        tempPointA.set(prevPoints[0]);
        tempPointB.set(prevPoints[1]);
        tempPointC.set(currentPoints[0]);
        tempPointD.set(currentPoints[1]);
        cam.screenToWorld(tempPointA);
        cam.screenToWorld(tempPointB);
        cam.screenToWorld(tempPointC);
        cam.screenToWorld(tempPointD);

        //---------------------------------------------------------
        // find distance and set scale
        // ---------------------------------------------------------
        final float d1 = Geom.distance(tempPointA, tempPointB);
        final float d2 = Geom.distance(tempPointC, tempPointD);
        Geom.midpoint(tempPointA, tempPointB, pivotPoint);
        Geom.midpoint(tempPointC, tempPointD, pivotPointTarget);
        // Finger distance going from 100 to 150 gives scale 1.5; if the previous distance is zero
        // the divisor becomes 1 so no infinity reaches the transform.
        final float scale = d2 / (d1 == 0 ? 1 : d1);
        transform.scale(scale, scale);

        //---------------------------------------------------------
        // find angle difference and set rotation
        // ---------------------------------------------------------
        double angle1 = Math.atan2(tempPointA.y - tempPointB.y, tempPointA.x - tempPointB.x);
        double angle2 = Math.atan2(tempPointC.y - tempPointD.y, tempPointC.x - tempPointD.x);
        float degrees = (float) Math.toDegrees(angle2 - angle1);
        transform.rotate(degrees);

        // ---------------------------------------------------------
        // set translate
        // ---------------------------------------------------------
        float dx = pivotPointTarget.x - pivotPoint.x;
        float dy = pivotPointTarget.y - pivotPoint.y;

        // The current translation is scaled, then rotated, about the old midpoint and shifted by
        // the midpoint's motion. For example, translation (10,0), pivot (0,0), scale 2, no
        // rotation and a midpoint move of (5,5) give (25,5).
        mappedPoints[0] = transform.getTranslateX();
        mappedPoints[1] = transform.getTranslateY();

        // setScale replaces any earlier matrix contents, and postRotate applies the rotation after
        // the scale around the same pivot.
        matrix.setScale(scale, scale, pivotPoint.x, pivotPoint.y);
        matrix.postRotate(degrees, pivotPoint.x, pivotPoint.y);
        matrix.mapPoints(mappedPoints);
        transform.setTranslate(mappedPoints[0] + dx, mappedPoints[1] + dy);
    }

    // Determine which gizmo handle is pressed. Returns DRAG inside the item
    // and null if nothing is pressed.
    private GestureType hitTest(Camera camera, float screenx, float screeny) {
        // Checks run in a fixed priority, so the earlier one wins where handles overlap: the
        // bottom-right scale corner with the alt radius and then the normal radius, the top-right
        // rotate, the top-left delete, then the four edge handles and finally the body.
        GestureType gestureType;
        tmpVector.set(screenx, screeny);
        camera.screenToWorld(tmpVector);
        localPoint.set(tmpVector.x, tmpVector.y);
        float x = localPoint.x;
        float y = localPoint.y;
        // A 48 px radius at camera scale 2 covers 24 world units.
        float cameraScale = camera.getScale();
        float scaleHandleHitTestRadius = scaleHandleRadius / cameraScale;
        float scaleHandleHitTestAltRadius = scaleHandleAltRadius / cameraScale;
        float rotateHandleHitTestRadius = rotateHandleRadius / cameraScale;
        float deleteHandleHitTestRadius = deleteHandleRadius / cameraScale;
        float distortInsideHandleHitTestRadius = distortHandleInsideRadius / cameraScale;
        float distortOutsideHandleHitTestRadius = distortHandleOutsideRadius / cameraScale;

        float scaleHandleRadiusSquare = scaleHandleHitTestRadius * scaleHandleHitTestRadius;
        float rotateHandleRadiusSquare = rotateHandleHitTestRadius * rotateHandleHitTestRadius;
        float deleteHandleRadiusSquare = deleteHandleHitTestRadius * deleteHandleHitTestRadius;
        float distortInsideHandleRadiusSquare = distortInsideHandleHitTestRadius * distortInsideHandleHitTestRadius;
        float distortOutsideHandleRadiusSquare = distortOutsideHandleHitTestRadius * distortOutsideHandleHitTestRadius;

        // Hot point for proportional scale handle
        placeBottomRightCorner(localPoint, 0, 0);
        // The corner is placed with zero gaps, so the handle spot lies exactly on the transformed
        // corner.
        if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= scaleHandleHitTestAltRadius * scaleHandleHitTestAltRadius) {
            gestureType = GestureType.SCALE_PROP;
        } else {
            placeBottomRightCorner(localPoint, 0, 0);
            if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= scaleHandleRadiusSquare) {
                gestureType = GestureType.SCALE_PROP;
            } else {
                placeTopRightCorner(localPoint, 0, 0);
                if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= rotateHandleRadiusSquare) {
                    gestureType = GestureType.ROTATE;
                } else {
                    placeTopLeftCorner(localPoint, 0, 0);
                    if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= deleteHandleRadiusSquare) {
                        gestureType = GestureType.DELETE;
                    } else {
                        placeCenter(localPoint);
                        placeLeftHandle(localPoint);
                        // Inside the item the smaller inside radius is used so body drags win near
                        // the edges; outside it the larger outside radius makes edge handles
                        // easier to grab.
                        boolean match = item.containsPoint(x, y);
                        if (!match) {
                            distortInsideHandleRadiusSquare = distortOutsideHandleRadiusSquare;
                        }
                        if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= distortInsideHandleRadiusSquare) {
                            gestureType = GestureType.SCALE_L;
                        } else {
                            placeBottomHandle(localPoint);
                            if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= distortInsideHandleRadiusSquare) {
                                gestureType = GestureType.SCALE_T;
                            } else {
                                placeRightHandle(localPoint);
                                if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= distortInsideHandleRadiusSquare) {
                                    gestureType = GestureType.SCALE_R;
                                } else {
                                    placeTopHandle(localPoint);
                                    if (Geom.distanceSquared(localPoint.x, localPoint.y, x, y) <= distortInsideHandleRadiusSquare) {
                                        gestureType = GestureType.SCALE_B;
                                    } else if (match) {
                                        gestureType = GestureType.DRAG;
                                    } else {
                                        gestureType = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return gestureType;
    }

    /**
     * The placement helpers set a point in item-local coordinates, with the origin at the item
     * center and offsets of half the original width or height, then map it through the item
     * transform to world space.
     */
    private void placeRightHandle(PointF artPoint) {
        artPoint.set(item.getOriginalWidth() / 2, 0);
        mapPoint(artPoint);
    }

    private void placeBottomHandle(PointF artPoint) {
        artPoint.set(0, item.getOriginalHeight() / 2);
        mapPoint(artPoint);
    }

    private void placeTopHandle(PointF artPoint) {
        artPoint.set(0, -item.getOriginalHeight() / 2);
        mapPoint(artPoint);
    }

    private void placeCenter(PointF artPoint) {
        artPoint.set(0, 0);
        mapPoint(artPoint);
    }

    private void placeLeftHandle(PointF artPoint) {
        artPoint.set(-item.getOriginalWidth() / 2, 0);
        mapPoint(artPoint);
    }

    /**
     * The gap arguments push the point outward beyond the corner; every caller in this class
     * passes 0.
     */
    private void placeTopLeftCorner(PointF artPoint, float gap, float topGap) {
        float h = item.getOriginalHeight();
        artPoint.set(-item.getOriginalWidth() / 2 - gap, h / 2 + topGap);
        mapPoint(artPoint);
    }

    private void placeBottomRightCorner(PointF artPoint, float bottomGap, float gap) {
        artPoint.set(item.getOriginalWidth() / 2 + bottomGap, -item.getOriginalHeight() / 2 - gap);
        mapPoint(artPoint);
    }

    private void placeBottomLeftCorner(PointF artPoint, float bottomGap, float gap) {
        artPoint.set(-item.getOriginalWidth() / 2 - bottomGap, -item.getOriginalHeight() / 2 - gap);
        mapPoint(artPoint);
    }

    private void placeTopRightCorner(PointF artPoint, float topGap, float gap) {
        artPoint.set(item.getOriginalWidth() / 2 + topGap, item.getOriginalHeight() / 2 + gap);
        mapPoint(artPoint);
    }

    /**
     * Local to world through the item transform; mapPointInverse below goes from world back to
     * local.
     */
    private void mapPoint(PointF input) {
        item.getTransform().mapPoint(input);
    }

    private void mapPointInverse(PointF input) {
        item.getTransform().inverseMapPoint(input);
    }

    /**
     * Mirrors the item across its own vertical axis by scaling x by -1; flipVertical scales y by
     * -1 the same way.
     */
    public void flipHorizontal(Camera camera) {
        placeCenter(localPoint);
        item.getTransform().scale(-1, 1);
    }

    public void flipVertical(Camera camera) {
        placeCenter(localPoint);
        item.getTransform().scale(1, -1);
    }

    /**
     * Adds the given degrees to the item's rotation through its transform.
     */
    public void rotateBy(int degree) {
        placeCenter(localPoint);
        item.getTransform().rotate(degree);
    }

    /**
     * Corners are taken as A bottom-left, B top-left, C top-right and D bottom-right in local
     * terms, then mapped to world and to screen. The handles match hitTest: delete at B, rotate at
     * C, proportional scale at D, and edge handles at the four edge midpoints.
     */
    public void drawGizmo() {
        float rotate = item.getTransform().getRotation();
        float camRotation = mapper.getRotation();
        placeBottomLeftCorner(tempPointA, 0, 0);
        placeTopLeftCorner(tempPointB, 0, 0);
        placeTopRightCorner(tempPointC, 0, 0);
        placeBottomRightCorner(tempPointD, 0, 0);

        mapper.worldToScreen(tempPointA);
        mapper.worldToScreen(tempPointB);
        mapper.worldToScreen(tempPointC);
        mapper.worldToScreen(tempPointD);

        // Offset of the dash stroke perpendicular to the item edges
        final float sin = MathUtils.sin(rotate + camRotation);
        final float xOffset = MathUtils.cos(rotate + camRotation) * dashStrokeWidth;
        final float yOffset = sin * dashStrokeWidth;

        // A transformed rectangle has equal opposite edges, so AB also serves for CD and BC for
        // DA.
        float distBC = Geom.distance(tempPointB, tempPointC);
        float distAB = Geom.distance(tempPointA, tempPointB);

        // Scales the dash bitmap's width to the stroke width, keeping its aspect ratio; an 8x4
        // bitmap with a stroke width of 2 gives 4.
        final float scaleFactor = dashStroke.width * dashStrokeWidth / dashStroke.height;

        // Each segment passes a quad (edge start, offset start, offset end, edge end), the edge
        // length and the dash scale; the offset sign changes per edge so each strip sits on a
        // consistent side of the outline.
        GizmoRenderer.getInstance().drawDashSegment(dashStroke,
                mapper,
                tempPointA.x,
                tempPointA.y,
                tempPointA.x - xOffset,
                tempPointA.y - yOffset,
                tempPointB.x - xOffset,
                tempPointB.y - yOffset,
                tempPointB.x,
                tempPointB.y,
                distAB,
                scaleFactor);

        GizmoRenderer.getInstance().drawDashSegment(dashStroke,
                mapper,
                tempPointB.x,
                tempPointB.y,
                tempPointB.x - yOffset,
                tempPointB.y + xOffset,
                tempPointC.x - yOffset,
                tempPointC.y + xOffset,
                tempPointC.x,
                tempPointC.y,
                distBC,
                scaleFactor);

        GizmoRenderer.getInstance().drawDashSegment(dashStroke,
                mapper,
                tempPointC.x,
                tempPointC.y,
                tempPointC.x + xOffset,
                tempPointC.y + yOffset,
                tempPointD.x + xOffset,
                tempPointD.y + yOffset,
                tempPointD.x,
                tempPointD.y,
                distAB,
                scaleFactor);

        GizmoRenderer.getInstance().drawDashSegment(dashStroke,
                mapper,
                tempPointD.x,
                tempPointD.y,
                tempPointD.x + yOffset,
                tempPointD.y - xOffset,
                tempPointA.x + yOffset,
                tempPointA.y - xOffset,
                tempPointA.x,
                tempPointA.y,
                distBC,
                scaleFactor);

        GizmoRenderer.getInstance().drawHandle(mapper, deleteHandle, tempPointB.x, tempPointB.y);
        GizmoRenderer.getInstance().drawHandle(mapper, rotateHandle, tempPointC.x, tempPointC.y);
        // Only the scale handle is drawn rotated, by the item's rotation plus the camera's, so it
        // turns with the item on screen.
        GizmoRenderer.getInstance().drawRotatedHandle(mapper, scaleHandle, tempPointD.x, tempPointD.y, rotate + camRotation);

        // localPoint is reused to hold each edge midpoint in turn for the edge handles.
        Geom.midpoint(tempPointA, tempPointB, localPoint);
        GizmoRenderer.getInstance().drawHandle(mapper, distortHandle, localPoint.x, localPoint.y);
        Geom.midpoint(tempPointB, tempPointC, localPoint);
        GizmoRenderer.getInstance().drawHandle(mapper, distortHandle, localPoint.x, localPoint.y);
        Geom.midpoint(tempPointC, tempPointD, localPoint);
        GizmoRenderer.getInstance().drawHandle(mapper, distortHandle, localPoint.x, localPoint.y);
        Geom.midpoint(tempPointD, tempPointA, localPoint);
        GizmoRenderer.getInstance().drawHandle(mapper, distortHandle, localPoint.x, localPoint.y);
    }
}
