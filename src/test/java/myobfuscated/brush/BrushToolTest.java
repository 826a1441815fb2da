/*
 * Exercises BrushTool by feeding synthetic touch events through a StrokeGestureDetector whose
 * callbacks call the tool's stroke methods, then checking the dirty rectangles and actions the
 * tool reports to its listener. setUp builds a 100 by 100 document and a camera whose view and
 * canvas match, so one screen pixel is one canvas pixel with y flipped. The tests cover the area
 * one stroke touches, the single action it records and that action's serialized round trip,
 * mirrored stamps under symmetry, and thumbnail size.
 */
package myobfuscated.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryLayout;
import com.renlenex.draw.engine.gesture.StrokeGestureDetector;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.actions.Action;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

@RunWith(RobolectricTestRunner.class)
public class BrushToolTest {

    /**
     * Filled by the listener while a stroke runs; stroke() clears both lists first.
     */
    private final List<Rectangle> dirty = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private Context context;
    private BrushTool tool;
    private Camera camera;
    private StrokeGestureDetector detector;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        GizmoRenderer.init(context);
        Document document = new Document(context);
        document.createEmpty(new Size(100, 100));
        document.setColor(0xFF0000FF);
        DrawingView view = new DrawingView(context);
        // 100x100 view on a 100x100 canvas: screen (x, y) is canvas (x, 100 - y).
        camera = new Camera(view);
        camera.setViewSize(100, 100);
        camera.setCanvasSize(100, 100);
        tool = new BrushTool(document, view, camera);
        tool.setActive(true);
        // Brush type 3 is what the replayed action must report.
        tool.setBrush(context, new BrushData(3, null, 20f, 0.1f, 1f, BlendMode.NORMAL));
        tool.setListener(new BrushTool.Listener() {
            public void onDirtyRect(Rectangle rect) { dirty.add(rect); }
            public void onAction(Action action) { actions.add(action); }
            public void onStrokeStarted() { }
            public void onRotate(PointF p, float degree) { }
            public void onStrokeFinished() { }
        });
        // Wired as the engine wires it.
        detector = new StrokeGestureDetector(new StrokeGestureDetector.StrokeListener() {
            public void onStart(float x, float y, float pressure) { tool.onStrokeStart(x, y, pressure); }
            public void onMove(float x, float y, float v, float p, PointF[] h, int n) { tool.onStrokeMove(x, y, v, p, h, n); }
            public void onEnd() { tool.onStrokeEnd(); }
            // A cancelled gesture ends the tool's stroke just as lifting does.
            public void onCancel() { tool.onStrokeEnd(); }
        }, 1f);
    }

    /** A stroke from screen (10, 50) to (60, 50); the brush reaches 11 px around each stamp. */
    private Rectangle stroke() {
        dirty.clear();
        actions.clear();
        // Each row is action, screen x and event time in milliseconds; every event is at screen y
        // 50, which is canvas y 100 - 50 = 50.
        int[][] events = {{MotionEvent.ACTION_DOWN, 10, 0}, {MotionEvent.ACTION_MOVE, 30, 100},
                {MotionEvent.ACTION_MOVE, 60, 120}, {MotionEvent.ACTION_UP, 60, 140}};
        for (int[] e : events) {
            detector.onTouchEvent(MotionEvent.obtain(0, e[2], e[0], e[1], 50, 0));
            // The tool holds an active stroke only between the first move and the lift: none yet
            // after the down event, none any more after the up event.
            assertEquals(e[0] == MotionEvent.ACTION_MOVE, tool.hasActiveStroke());
        }
        // Grows one box by taking the outer edge of every dirty rectangle on each side.
        Rectangle all = new Rectangle();
        for (Rectangle rect : dirty) {
            all.set(Math.min(all.left, rect.left), Math.min(all.top, rect.top), Math.max(all.right, rect.right), Math.max(all.bottom, rect.bottom));
        }
        return all;
    }

    @Test
    public void strokeReportsDirtyRectsAndOneReplayableAction() throws Exception {
        Rectangle area = stroke();
        // Dirty areas arrive in more than one report while the stroke runs, yet the stroke records
        // a single action.
        assertTrue(dirty.size() >= 2);
        // Stamps run from x 10 to 60 at y 50, so reaching 11 px each way gives 10 - 11 = -1, 60 +
        // 11 = 71, and 50 - 11 = 39 to 50 + 11 = 61.
        assertEquals(-1f, area.left, 1e-3);
        assertEquals(71f, area.right, 1e-3);
        assertEquals(39f, area.top, 1e-3);
        assertEquals(61f, area.bottom, 1e-3);
        assertEquals(1, actions.size());

        // As the history file stores it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Action.read must rebuild a BrushStrokeAction from these bytes for the cast to succeed.
        actions.get(0).writeTo(out);
        out.close();
        BrushStrokeAction read = (BrushStrokeAction) Action.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, read.getBrush().type);
        assertEquals(0xFF0000FF, read.getColor());
        // The recorded zoom is the camera scale during the stroke, 1 here since view and canvas
        // are both 100.
        assertEquals(camera.getScale(), read.getZoom(), 1e-6);
        assertTrue(read.isLayerAction());
    }

    @Test
    public void symmetryStampsMirrorCopies() {
        tool.setSymmetry(new SymmetryLayout(SymmetryMode.VERTICAL, camera), null, 0f);
        // Mirrored about x = 50, the stamps from 10 to 60 also land from 90 to 40.
        Rectangle area = stroke();
        assertEquals(-1f, area.left, 1e-3);
        // The mirror of the first stamp, 100 - 10 = 90, reaches 90 + 11 = 101; the mirror of 60 is
        // 40, inside the original span, so the left edge stays -1.
        assertEquals(101f, area.right, 1e-3);
        // Mirror copies belong to the same stroke, so there is still one action.
        assertEquals(1, actions.size());

        tool.setSymmetry(null, null, 0f);
        assertEquals(71f, stroke().right, 1e-3);
    }

    @Test
    public void thumbnailHasAskedSize() {
        BrushThumbnailRenderer renderer = new BrushThumbnailRenderer(context);
        BezierCurve curve = new BezierCurve(new PointF(4, 16), new PointF(20, 0), new PointF(44, 32), new PointF(60, 16));
        // The curve runs from (4, 16) to (60, 16) and its control points stay within the asked 64
        // by 32 bitmap.
        Bitmap bitmap = renderer.render(new BrushData(0, null, 8f, 0.2f, 1f, BlendMode.NORMAL), curve, 12, true, new Size(64, 32));
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        renderer.release();
    }
}
