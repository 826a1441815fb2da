/*
 * Robolectric test that builds an empty 100 by 60 document with a camera whose view and canvas are
 * the same size, then checks where the LayerTransformTool's transform sends canvas points after
 * each rotate, flip and pan; each step builds on the transform the earlier ones left, and the
 * listener count checks one report per change.
 */
package myobfuscated.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.PointF;

import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

@RunWith(RobolectricTestRunner.class)
public class LayerTransformToolTest {

    /**
     * Maps one point in place through the tool's current transform and returns it as {x, y}.
     */
    private static float[] map(LayerTransformTool tool, float x, float y) {
        float[] point = {x, y};
        tool.getTransform().mapPoints(point);
        return point;
    }

    @Test
    public void rotateFlipAndPanChangeTransform() {
        Context context = RuntimeEnvironment.getApplication();
        GizmoRenderer.init(context);
        Document document = new Document(context);
        document.createEmpty(new Size(100, 60));
        DrawingView view = new DrawingView(context);
        Camera camera = new Camera(view);
        camera.setViewSize(100, 60);
        camera.setCanvasSize(100, 60);
        LayerTransformTool tool = new LayerTransformTool(document, view, camera);
        // A one-element array, so the anonymous listener can count.
        final int[] changes = new int[1];
        tool.setListener(new LayerTransformTool.Listener() {
            public void onTransformChanged() { changes[0]++; }
        });

        // A quarter turn clockwise about the centre (50, 30), canvas y up: (0, 0) goes to (20, 80).
        tool.rotateClockwise();
        assertArrayEquals(new float[]{20, 80}, map(tool, 0, 0), 1e-3f);
        tool.rotateCounterClockwise();
        // The counter-clockwise turn undoes the clockwise one, leaving the identity.
        assertArrayEquals(new float[]{0, 0}, map(tool, 0, 0), 1e-3f);
        tool.flipHorizontal();
        // The horizontal flip mirrors about x = 50, so 10 becomes 100 - 10 = 90.
        assertArrayEquals(new float[]{90, 5}, map(tool, 10, 5), 1e-3f);
        tool.flipVertical();
        // The vertical flip adds a mirror about y = 30, so 5 becomes 60 - 5 = 55.
        assertArrayEquals(new float[]{90, 55}, map(tool, 10, 5), 1e-3f);
        // A one-finger pan of (+5, +10) on screen moves the layer (+5, -10) on the canvas.
        tool.onStart(new PointF(40, 20));
        tool.onMove(new PointF(45, 30));
        // The pan then shifts (90, 55) by (+5, -10) to (95, 45).
        assertArrayEquals(new float[]{95, 45}, map(tool, 10, 5), 1e-3f);
        // Five reports in all: two turns, two flips and the pan.
        assertEquals(5, changes[0]);
    }
}
