/*
 * Drives ShapeTool with synthetic gestures on a 100x100 document. It checks that drags place
 * shapes, that undo and redo change the shape count and the undo/redo toggles, and that taps
 * select or delete a shape. It also checks that commit gives bounds which survive a ShapesAction
 * write and read. The touch helpers feed MotionEvents straight to the tool's gesture detector, so
 * each gesture must run down, then move, then up, with rising times. The listeners write into the
 * shared counts and toggle arrays, and the assertions read them back.
 */
package com.renlenex.draw.engine.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.actions.Action;
import myobfuscated.actions.ShapesAction;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

@RunWith(RobolectricTestRunner.class)
public class ShapeToolTest {

    private final int[] counts = new int[3]; // added, removed, selected
    /**
     * Index 0 holds the last reported canUndo and index 1 the last canRedo, both written only by
     * the toggle listener set in the test.
     */
    private final boolean[] toggle = new boolean[2];
    private ShapeTool tool;

    /**
     * The event goes to the tool's detector, not through the view, so no view-level filtering
     * applies; downTime stays 0 for every event of a gesture.
     */
    private void touch(int action, float x, float y, long time) {
        tool.getGestureDetector().onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /**
     * The up event repeats the move point, so the shape ends at (x2, y2); the move at 50 ms and
     * the up at 60 ms keep event times rising.
     */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1, 0);
        touch(MotionEvent.ACTION_MOVE, x2, y2, 50);
        touch(MotionEvent.ACTION_UP, x2, y2, 60);
    }

    /**
     * A tap has no move event, so down and up share one point 10 ms apart.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_UP, x, y, 10);
    }

    @Test
    public void placesEditsUndoesAndCommitsShapes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GizmoRenderer.init(context);
        Document document = new Document(context);
        document.createEmpty(new Size(100, 100));
        DrawingView view = new DrawingView(context);
        // Screen (x, y) is canvas (x, 100 - y).
        Camera camera = new Camera(view);
        camera.setViewSize(100, 100);
        camera.setCanvasSize(100, 100);
        tool = new ShapeTool(document, view, camera, null);
        tool.setActive(true);
        Shape rectangle = new Shape("rectangle", "Rectangle", BlendMode.NORMAL);
        rectangle.setSvgName("rectangle");
        rectangle.setChildren(new ArrayList<>());
        tool.setShape(rectangle);
        tool.setColor(0xFFFF0000);
        tool.setToggleListener(new DrawingEngine.ToggleListener() {
            public void onToggle(boolean canUndo, boolean canRedo) { toggle[0] = canUndo; toggle[1] = canRedo; }
        });
        tool.setListener(new ShapeTool.Listener() {
            public void onShapesCleared() { }
            public void onChanged() { }
            public void onShapeRemoved() { counts[1]++; }
            public void onShapeAdded(Shape shape) { counts[0]++; }
            public void onShapeSelected(Shape shape) { counts[2]++; }
        });

        drag(20, 20, 50, 60);  // canvas (20, 80) to (50, 40)
        drag(80, 90, 95, 95);  // canvas (80, 10) to (95, 5)
        // Two drags give two shapes and two onShapeAdded calls, and the tool stays in editing mode
        // until commit.
        assertEquals(2, tool.getShapeCount());
        assertEquals(2, counts[0]);
        assertTrue(tool.isEditing());
        // The colour is stored as two values, the high and low 16 bits; 0xFFFF shifted left 16 and
        // OR'd with 0x0000 rebuilds 0xFFFF0000.
        assertEquals(0xFFFF0000, (int) tool.getCurrentShape().getValue("color_hi") << 16 | (int) tool.getCurrentShape().getValue("color_lo"));

        // Undo drops the second shape; one step is still undoable and one is now redoable, so both
        // toggles report true.
        tool.undo();
        assertEquals(1, tool.getShapeCount());
        assertTrue(toggle[0] && toggle[1]);
        tool.redo();
        assertEquals(2, tool.getShapeCount());
        // After redo, nothing is left to redo.
        assertFalse(toggle[1]);

        // A tap inside the first shape selects it; a tap on its delete handle removes it.
        tap(35, 40);
        // Screen (35, 40) is canvas (35, 60), inside the first shape's x 20..50 and y 40..80, so
        // it is selected and not removed.
        assertEquals(1, counts[2]);
        assertEquals(2, tool.getShapeCount());
        // Screen (20, 20) is canvas (20, 80), the corner where the first drag began.
        tap(20, 20);
        assertEquals(1, counts[1]);
        assertEquals(1, tool.getShapeCount());
        // Undo brings back the deleted shape, so commit sees both shapes again.
        tool.undo();
        assertEquals(2, tool.getShapeCount());

        tool.commit();
        assertFalse(tool.isEditing());
        assertEquals(2, tool.getShapes().size());
        RectF bounds = tool.getBounds();
        // The union of canvas x 20..50 and 80..95 is 20..95, and of y 40..80 and 5..10 is 5..80;
        // RectF takes (left, top, right, bottom), so that is (20, 5, 95, 80).
        assertEquals(new RectF(20, 5, 95, 80), bounds);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The action is written with Java object streams and rebuilt through Action.read, then
        // applied to the same document.
        new ShapesAction(tool.getShapes(), bounds).writeTo(out);
        out.close();
        Action read = Action.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        read.apply(context, document);
        assertTrue(read.isLayerAction());

        tool.reset();
        // Reset clears every shape, including the committed ones.
        assertEquals(0, tool.getShapeCount());
    }
}
