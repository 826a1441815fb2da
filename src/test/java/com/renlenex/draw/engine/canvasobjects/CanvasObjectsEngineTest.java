/*
 * Drives the canvas objects engine over a real document, camera and drawing view. It adds a photo
 * as an image item, turns and flips it, deletes it with a tap on its gizmo's handle, and checks
 * which item a tap or drag acts on. Each test reads item transforms and the engine's listener
 * events to check the result. Hit points are placed by mapping item or canvas coordinates to the
 * screen through the camera.
 */
package com.renlenex.draw.engine.canvasobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;

import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.camera.Camera;
import myobfuscated.document.Compositor;
import myobfuscated.document.Document;

@RunWith(RobolectricTestRunner.class)
public class CanvasObjectsEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Listener callbacks in the order they arrive, checked at the end of the first test.
     */
    private final List<String> events = new ArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();
    private Project project;
    private Uri photo;
    private Camera camera;
    private Document document;
    private CanvasObjectsEngine engine;

    /** The engine over a 100x50 canvas shown in a 200x100 view, and a photo to add. */
    @Before
    public void setUp() throws Exception {
        project = new Project(folder.newFolder("project"));
        // The photo holds three known bytes so the copy the engine saves can be compared with it.
        File file = folder.newFile("photo");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        photo = Uri.fromFile(file);
        DrawingView view = new DrawingView(context);
        view.layout(0, 0, 200, 100);
        camera = new Camera(view);
        camera.setViewSize(200, 100);
        camera.setCanvasSize(100, 50);
        document = new Document(context);
        document.createEmpty(new Size(100, 50));
        engine = new CanvasObjectsEngine(document, view, camera, project);
    }

    @Test
    public void imageItemIsAddedTurnedAndDeletedThroughItsGizmo() throws Exception {
        engine.setListener(new CanvasObjectsEngine.Listener() {
            @Override
            public void onChanged() {
                events.add("changed");
            }

            @Override
            public void onItemAdded() {
                events.add("added");
            }

            @Override
            public void onItemRemoved() {
                events.add("removed");
            }
        });

        // A square photo becomes a 2048 px item shown at half the size that fits the canvas.
        assertEquals(0, engine.addItem(context, project.getImagesDir(), photo,
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(1, engine.getItemCount());
        // saveItems returns the files the items were copied to; this copy is checked later to be
        // deleted along with its item.
        File copy = engine.saveItems(project.getImagesDir()).get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        ItemTransform transform = engine.getItems().get(0);
        // A 2048 px item fitted to the 100x50 canvas is limited by the height, giving 50 / 2048;
        // half of that is 25 / 2048, and the item sits at the canvas centre (50, 25).
        assertEquals(25f / 2048, transform.getScaleX(), 1e-7f);
        assertEquals(50f, transform.getTranslateX(), 1e-4f);
        assertEquals(25f, transform.getTranslateY(), 1e-4f);

        // Two right turns and one left leave a net 90 degree turn, and each flip negates one scale
        // axis.
        engine.rotateRight();
        engine.rotateRight();
        engine.rotateLeft();
        engine.flipHorizontal();
        engine.flipVertical();
        assertEquals(90f, transform.getRotation(), 0f);
        assertEquals(-25f / 2048, transform.getScaleX(), 1e-7f);
        assertEquals(-25f / 2048, transform.getScaleY(), 1e-7f);

        // Composing with the engine as the active tool draws the items, which rebuilds their
        // matrices; the delete handle sits on the item's top-left corner.
        Compositor compositor = new Compositor(context, document.getCanvasSize());
        compositor.setActive(true);
        compositor.setActiveTool(engine);
        compositor.setLayers(document.getLayers(), document.getBackgroundLayer(), 0, false);
        compositor.update(document);
        // (-1024, 1024) is a corner of the 2048 px item in its own coordinates; the item's matrix
        // and then the camera carry it to the screen point to tap.
        PointF handle = new PointF(-1024, 1024);
        transform.mapPoint(handle);
        camera.worldToScreen(handle);
        // A down and an up at the same point, with no time between them, count as a tap on the
        // handle.
        engine.getGestureDetector().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle.x, handle.y, 0));
        engine.getGestureDetector().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, handle.x, handle.y, 0));

        assertEquals(0, engine.getItemCount());
        // Deleting the item also removes its saved copy from the images folder.
        assertFalse(copy.exists());
        // Adding reports a change and then an add, and deleting reports a removal followed by a
        // change.
        assertEquals(List.of("changed", "added", "changed", "changed", "changed", "changed", "changed",
                "changed", "removed", "changed"), events);
    }

    /**
     * downTime ties a down to its later moves and ups, and the gap from downTime to time sets how
     * long the press has been held.
     */
    private void touch(long downTime, long time, int action, PointF at) {
        engine.getGestureDetector().onTouchEvent(MotionEvent.obtain(downTime, time, action, at.x, at.y, 0));
    }

    @Test
    public void aTapClosesTheGizmoOrPicksTheFrontItemAndALongPressEnds() {
        for (int i = 0; i < 2; i++) {
            engine.addItem(context, project.getImagesDir(), photo, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }
        // Both at half size over the canvas centre (the host's Matrix inverts no smaller scale).
        ItemTransform back = engine.getItems().get(0);
        ItemTransform front = engine.getItems().get(1);
        for (ItemTransform transform : engine.getItems()) {
            transform.setScale(0.5f, 0.5f);
            // Called for its effect, so the matrix used by hit tests already has the new scale.
            transform.getMatrix();
        }
        PointF centre = new PointF(50, 25);
        // The canvas centre, where both items lie, moved into screen coordinates.
        camera.worldToScreen(centre);
        // Far enough that neither item nor any handle of the gizmo reaches it.
        PointF beside = new PointF(5000, 5000);

        // A tap beside the items closes the front item's gizmo: turning then turns nothing.
        touch(0, 0, MotionEvent.ACTION_DOWN, beside);
        touch(0, 50, MotionEvent.ACTION_UP, beside);
        engine.rotateRight();
        assertEquals(0f, front.getRotation(), 0f);

        // A tap where both lie picks the one on top.
        touch(1000, 1000, MotionEvent.ACTION_DOWN, centre);
        touch(1000, 1050, MotionEvent.ACTION_UP, centre);
        engine.rotateRight();
        // Only the front item, added second, turned, so the tap picked it.
        assertEquals(90f, front.getRotation(), 0f);
        assertEquals(0f, back.getRotation(), 0f);

        // A press held too long opens nothing; the next drag from beside the items moves none.
        touch(2000, 2000, MotionEvent.ACTION_DOWN, beside);
        touch(2000, 2050, MotionEvent.ACTION_UP, beside);
        touch(3000, 3000, MotionEvent.ACTION_DOWN, centre);
        // 700 ms between down and up is held too long to count as a tap.
        touch(3000, 3700, MotionEvent.ACTION_UP, centre);
        touch(4000, 4000, MotionEvent.ACTION_DOWN, beside);
        touch(4000, 4050, MotionEvent.ACTION_MOVE, new PointF(beside.x + 100, beside.y));
        // Both items stay at the canvas centre x of 50, so the drag from beside reached neither.
        assertEquals(50f, front.getTranslateX(), 1e-4f);
        assertEquals(50f, back.getTranslateX(), 1e-4f);
    }
}
