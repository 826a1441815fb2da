/*
 * Drives DtTextBrush with direct stroke calls on a 200 by 100 document and checks what its
 * listener reports: one TextAction and one dirty rectangle per stroke, the blend mode kept as set,
 * and nothing at all on a locked layer.
 */
package myobfuscated.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.Rectangle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.actions.TextAction;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

@RunWith(RobolectricTestRunner.class)
public class DtTextBrushTest {

    @Test
    public void strokeWritesTextActionAndBlendModeRoundTrips() {
        Context context = RuntimeEnvironment.getApplication();
        GizmoRenderer.init(context);
        Document document = new Document(context);
        document.createEmpty(new Size(200, 100));
        DrawingView view = new DrawingView(context);
        Camera camera = new Camera(view);
        camera.setViewSize(200, 100);
        camera.setCanvasSize(200, 100);
        DtTextBrush brush = new DtTextBrush(document, view, camera);
        brush.setActive(true);
        final List<TextAction> actions = new ArrayList<>();
        final List<Rectangle> dirty = new ArrayList<>();
        // Collected across both strokes, so the locked stroke shows as no growth in either list.
        brush.setListener(new DtTextBrush.Listener() {
            public void onDirtyRect(Rectangle rect) { dirty.add(rect); }
            public void onAction(TextAction action) { actions.add(action); }
        });
        FontData font = new FontData("Hi", null, 20f, 2f);
        brush.setFontData(font);
        brush.setBlendMode(BlendMode.MULTIPLY);
        assertEquals(BlendMode.MULTIPLY, brush.getBlendMode());

        // A horizontal drag from x 10 to 190 at y 50, ended once.
        brush.onStrokeStart(10, 50, -1);
        brush.onStrokeMove(190, 50, 0, -1, null, 0);
        brush.onStrokeEnd();
        assertEquals(1, actions.size());
        // The action holds the very FontData set on the brush, not a copy.
        assertSame(font, actions.get(0).getFontData());
        // One dirty rectangle covers the whole stroke despite the move.
        assertEquals(1, dirty.size());

        // A locked layer takes no text.
        document.toggleLayerLock(0);
        brush.onStrokeStart(10, 50, -1);
        brush.onStrokeMove(190, 50, 0, -1, null, 0);
        brush.onStrokeEnd();
        assertEquals(1, actions.size());
        assertTrue(dirty.size() == 1);
    }
}
