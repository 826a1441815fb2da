/*
 * Checks CameraController against a real Camera by feeding synthetic two-finger gestures through a
 * GestureDispatcher holding the two-finger and pan detectors. A fit places the canvas, a pan
 * shifts it and a pinch zooms it about the fingers' centre; the listener counters show how many
 * changes and gesture ends were reported. Positions are checked by mapping canvas points to the
 * screen.
 */
package myobfuscated.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.draw.engine.gesture.GestureDispatcher;
import com.renlenex.draw.engine.gesture.PanGestureDetector;
import com.renlenex.draw.engine.gesture.TwoFingerDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    /**
     * Counted by the listener; each test's new instance starts both at zero.
     */
    private int changes;
    private int gestureEnds;

    /** Fingers 0, 1, ... at the x, y pairs. */
    public static MotionEvent event(int action, float... xy) {
        // Each finger takes an x, y pair, so an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are zero, and both
        // precisions are 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers down at the first frame, moved through the others, then lifted. */
    private static void drag(GestureDispatcher dispatcher, float[]... frames) {
        // Puts pointer index 1 into the action bits so pointer-down and pointer-up name the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float[] last = frames[frames.length - 1];
        // The down event carries only finger 0 and the pointer-down after it carries both, so
        // frames needs at least one entry of two pairs.
        dispatcher.dispatch(event(MotionEvent.ACTION_DOWN, frames[0][0], frames[0][1]));
        dispatcher.dispatch(event(MotionEvent.ACTION_POINTER_DOWN | second, frames[0]));
        for (int i = 1; i < frames.length; i++) {
            dispatcher.dispatch(event(MotionEvent.ACTION_MOVE, frames[i]));
        }
        // Lifting mirrors the start: finger 1 leaves at the last frame, then finger 0 with the
        // final up.
        dispatcher.dispatch(event(MotionEvent.ACTION_POINTER_UP | second, last));
        dispatcher.dispatch(event(MotionEvent.ACTION_UP, last[0], last[1]));
    }

    private static void assertOnScreen(Camera camera, float x, float y, float screenX, float screenY) {
        PointF point = new PointF(x, y);
        camera.worldToScreen(point);
        assertEquals(screenX, point.x, 1e-3f);
        assertEquals(screenY, point.y, 1e-3f);
    }

    @Test
    public void panAndPinchThroughTheDetectorsMoveAndZoomTheCamera() {
        Camera camera = new Camera(new View(RuntimeEnvironment.getApplication()));
        camera.setViewSize(200, 100);
        CameraController controller = new CameraController(null, null, camera);
        controller.setListener(new CameraController.Listener() {
            @Override
            public void onChanged() {
                changes++;
            }

            @Override
            public void onGestureEnd() {
                gestureEnds++;
            }
        });

        // A 100 x 50 canvas fits a 200 x 100 view at zoom 2, centred; its origin is bottom left.
        controller.fit(100, 50);
        assertEquals(2f, controller.getZoom(), 1e-6f);
        assertOnScreen(camera, 50, 25, 100, 50);
        assertOnScreen(camera, 0, 0, 0, 100);

        GestureDispatcher dispatcher = new GestureDispatcher();
        dispatcher.addDetector(new TwoFingerDetector(controller, 1f));
        dispatcher.addDetector(new PanGestureDetector(2, controller, 1f));

        // The pan starts past its threshold; the next move shifts the canvas 10 px right.
        drag(dispatcher, new float[]{90, 50, 110, 50}, new float[]{120, 50, 140, 50}, new float[]{130, 50, 150, 50});
        // The 30 px move only starts the pan; the next move adds 10, taking the canvas centre from
        // x 100 to 110 while zoom stays 2.
        assertOnScreen(camera, 50, 25, 110, 50);
        assertEquals(2f, controller.getZoom(), 1e-6f);

        // Fingers 40 px apart, then 60: zoom 1.5 times about their centre.
        drag(dispatcher, new float[]{100, 50, 120, 50}, new float[]{90, 50, 130, 50}, new float[]{80, 50, 140, 50});
        // Spacing goes 20, 40, 60: the 40 px move starts the pinch, then 60 / 40 = 1.5 gives 2 ×
        // 1.5 = 3.
        assertEquals(3f, controller.getZoom(), 1e-5f);
        assertOnScreen(camera, 50, 25, 110, 50);
        // The fingers' centre is x 110, where the canvas centre already is, so it stays; canvas x
        // 0 moves from 110 - 50 × 2 = 10 to 110 - 50 × 3 = -40.
        assertOnScreen(camera, 0, 25, -40, 50);

        assertEquals(4, changes);
        // Both detectors end the pan; only the two-finger one ends the pinch, which never panned.
        assertEquals(3, gestureEnds);

        controller.fit(100, 50);
        // A new fit drops the pan and zoom and centres the canvas again.
        assertOnScreen(camera, 50, 25, 100, 50);
    }
}
