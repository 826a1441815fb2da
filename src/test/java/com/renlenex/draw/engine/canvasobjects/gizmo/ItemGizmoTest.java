/*
 * Tests an item's gizmo on its own. Touches sent to handleTouch move, scale or delete the item and
 * report lock, visibility and press through GizmoFlags, while rotateBy and the flip calls change
 * the transform directly. Touch points are screen coordinates that the camera maps to the canvas.
 * render rebuilds the item's matrix so hit tests and containsPoint see its current transform.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.draw.engine.canvasobjects.CanvasItem;
import com.renlenex.draw.engine.canvasobjects.ImageItem;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.gl.GizmoRenderer;

/**
 * A 100x50 image item centred at (200, 200) on a 400x400 canvas that fills a 400x400 view at
 * scale 1, so screen (x, y) is canvas (x, 400 - y).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemGizmoTest {

    private Camera camera;
    private ImageItem item;
    private ItemGizmo gizmo;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        camera = new Camera(new View(context));
        camera.setViewSize(400, 400);
        camera.setCanvasSize(400, 400);
        item = ImageItem.wrapBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        item.getTransform().setTranslate(200, 200);
        // Rendering before the gizmo is made gives the item a matrix that already includes the
        // translation.
        render();
        gizmo = ItemGizmo.create(camera, context, item);
    }

    /** Draws the item as the engine does, which also rebuilds its transform's matrix. */
    private void render() {
        GizmoRenderer.init(RuntimeEnvironment.getApplication());
        HandleBitmap layer = HandleBitmap.create(400, 400);
        GizmoRenderer.getInstance().drawItems(Collections.<CanvasItem>singletonList(item), layer);
        layer.release();
    }

    private GizmoFlags touch(int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        GizmoFlags flags = gizmo.handleTouch(event, camera, false);
        event.recycle();
        return flags;
    }

    @Test
    public void dragOnTheBodyMovesTheItem() {
        assertTrue(touch(MotionEvent.ACTION_DOWN, 200, 200, 0).isLocked());
        // Screen (230, 180) is canvas (230, 220), so the centre follows the finger 30 to the right
        // and 20 up.
        GizmoFlags flags = touch(MotionEvent.ACTION_MOVE, 230, 180, 50);
        assertTrue(flags.isLocked());
        ItemTransform transform = item.getTransform();
        assertEquals(230f, transform.getTranslateX(), 0.01f);
        assertEquals(220f, transform.getTranslateY(), 0.01f);

        flags = touch(MotionEvent.ACTION_UP, 230, 180, 100);
        // Letting go after a drag keeps the gizmo open and is not a press of a handle.
        assertTrue(flags.isVisible());
        assertFalse(flags.isPressed());
    }

    @Test
    public void tapOnDeleteHandlePressesItAndTapOutsideDismisses() {
        // The delete handle sits on the top-left corner, canvas (150, 225).
        touch(MotionEvent.ACTION_DOWN, 150, 175, 0);
        // Canvas y 225 is screen y 400 - 225 = 175; a 100 ms tap here presses the handle and hides
        // the gizmo without moving the item.
        GizmoFlags flags = touch(MotionEvent.ACTION_UP, 150, 175, 100);
        assertTrue(flags.isPressed());
        assertFalse(flags.isVisible());
        assertEquals(200f, item.getTransform().getTranslateX(), 0f);

        // A touch away from the item and its handles is not locked, so the gizmo does not hold on
        // to it.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 20, 20, 200).isLocked());
        flags = touch(MotionEvent.ACTION_UP, 20, 20, 300);
        assertFalse(flags.isPressed());
        assertFalse(flags.isVisible());

        // Held longer than a tap: the gizmo stays.
        touch(MotionEvent.ACTION_DOWN, 20, 20, 400);
        assertTrue(touch(MotionEvent.ACTION_UP, 20, 20, 1000).isVisible());
    }

    private GizmoFlags pinch(int action, float x0, float x1, long time) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 200;
        }
        // Both pointers share y = 200, so only their spacing and midpoint change between events.
        MotionEvent event = MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        GizmoFlags flags = gizmo.handleTouch(event, camera, false);
        event.recycle();
        return flags;
    }

    @Test
    public void twoFingersOnTheBodyScaleAboutTheirMidpoint() {
        touch(MotionEvent.ACTION_DOWN, 190, 200, 0);
        // The action's pointer index bits name the second pointer, index 1, as the one going down;
        // the two fingers start 20 apart.
        assertTrue(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 190, 210, 10).isLocked());
        // The spacing grows from 20 to 40, a scale of 2, while the midpoint stays at x 200 and the
        // line between the fingers stays level, so position and rotation are unchanged.
        pinch(MotionEvent.ACTION_MOVE, 180, 220, 20);
        ItemTransform transform = item.getTransform();
        assertEquals(2f, transform.getScaleX(), 0.001f);
        assertEquals(2f, transform.getScaleY(), 0.001f);
        assertEquals(0f, transform.getRotation(), 0.001f);
        assertEquals(200f, transform.getTranslateX(), 0.001f);
        assertEquals(200f, transform.getTranslateY(), 0.001f);
    }

    @Test
    public void rotateAndFlipChangeTheTransform() {
        gizmo.rotateBy(90);
        // Each flip negates one scale axis of 1 and leaves the 90 degree rotation as it is.
        gizmo.flipHorizontal(camera);
        ItemTransform transform = item.getTransform();
        assertEquals(90f, transform.getRotation(), 0f);
        assertEquals(-1f, transform.getScaleX(), 0f);
        gizmo.flipVertical(camera);
        assertEquals(-1f, transform.getScaleY(), 0f);

        // Turned upright, the 100 wide item now reaches 40 above its centre but not 40 beside it.
        render();
        // At 90 degrees the 100 px width runs vertically, 50 each side of the centre, while the 50
        // px height gives only 25 each side horizontally; so 40 up is inside and 40 across is
        // outside.
        assertTrue(item.containsPoint(200, 240));
        assertFalse(item.containsPoint(240, 200));
    }
}
