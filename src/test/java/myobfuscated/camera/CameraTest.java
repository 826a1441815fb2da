/*
 * Checks Camera's mapping between screen pixels and canvas units through fitting, panning, zooming
 * and rotating, and that its listener fires for each change. Points are mapped both ways to show
 * the transform and its inverse agree.
 */
package myobfuscated.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 1e-3f);
        assertEquals(y, p.y, 1e-3f);
    }

    private static PointF toCanvas(Camera camera, float x, float y) {
        PointF p = new PointF(x, y);
        camera.screenToWorld(p);
        return p;
    }

    @Test
    public void mapsScreenToCanvasAndBackWithPanZoomAndRotation() {
        Camera camera = new Camera(new View(RuntimeEnvironment.getApplication()));
        camera.setViewSize(800, 600);
        int[] changes = new int[1];
        // Registered after setViewSize, so the count covers setCanvasSize, translate, scale and
        // rotate, one each, giving 4.
        camera.setListener(c -> changes[0]++);
        // An 400x300 canvas is fitted at scale 2; canvas y points up, screen y down.
        camera.setCanvasSize(400, 300);
        assertEquals(2f, camera.getScale(), 0f);
        assertPoint(200, 150, toCanvas(camera, 400, 300));
        assertPoint(0, 300, toCanvas(camera, 0, 0));
        assertPoint(0, 0, toCanvas(camera, 0, 600));
        // Top 600 and bottom 0 cover the whole view with screen y reversed; the mapped rectangle
        // comes back as left 0, top 0, right 400, bottom 300.
        RectF rect = new RectF(0, 600, 800, 0);
        camera.screenRectToWorld(rect);
        assertEquals(new RectF(0, 0, 400, 300), rect);

        // The canvas follows the finger: its centre goes from (400,300) to (500,350).
        camera.translate(100, 50);
        assertPoint(200, 150, toCanvas(camera, 500, 350));
        // Zoom and rotation keep the canvas point under the pivot.
        camera.scale(2, 500, 350);
        camera.rotate(90, 500, 350);
        // Fit scale 2 times the zoom factor 2.
        assertEquals(4f, camera.getScale(), 0f);
        assertPoint(200, 150, toCanvas(camera, 500, 350));
        // Turned 90 degrees counter-clockwise: canvas +x points up the screen, +y to the left.
        PointF p = new PointF(210, 150);
        // At scale 4, 10 canvas units are 40 px: +x moves the point up from 350 to 310, and +y
        // moves it left from 500 to 460.
        camera.worldToScreen(p);
        assertPoint(500, 310, p);
        p.set(200, 160);
        camera.worldToScreen(p);
        assertPoint(460, 350, p);
        assertPoint(200, 160, toCanvas(camera, 460, 350));
        assertEquals(4, changes[0]);
    }
}
