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

    private final List<String> events = new ArrayList<>();

    @Test
    public void imageItemIsAddedTurnedAndDeletedThroughItsGizmo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Project project = new Project(folder.newFolder("project"));
        File photo = folder.newFile("photo");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        DrawingView view = new DrawingView(context);
        view.layout(0, 0, 200, 100);
        Camera camera = new Camera(view);
        camera.setViewSize(200, 100);
        camera.setCanvasSize(100, 50);
        Document document = new Document(context);
        document.createEmpty(new Size(100, 50));
        CanvasObjectsEngine engine = new CanvasObjectsEngine(document, view, camera, project);
        engine.drawItems(new CanvasObjectsEngine.Listener() {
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
        assertEquals(0, engine.addItem(context, project.getImagesDir(), Uri.fromFile(photo),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(1, engine.getItemCount());
        File copy = engine.saveItems(project.getImagesDir()).get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        ItemTransform transform = engine.getItems().get(0);
        assertEquals(25f / 2048, transform.getScaleX(), 1e-7f);
        assertEquals(50f, transform.getTranslateX(), 1e-4f);
        assertEquals(25f, transform.getTranslateY(), 1e-4f);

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
        Compositor compositor = new Compositor(context, document.getSize());
        compositor.setActive(true);
        compositor.setActiveTool(engine);
        compositor.setLayers(document.getLayers(), document.getBackgroundLayer(), 0, false);
        compositor.update(document);
        PointF handle = new PointF(-1024, 1024);
        transform.mapPoint(handle);
        camera.worldToScreen(handle);
        engine.getGestureDetector().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle.x, handle.y, 0));
        engine.getGestureDetector().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, handle.x, handle.y, 0));

        assertEquals(0, engine.getItemCount());
        assertFalse(copy.exists());
        assertEquals(List.of("changed", "added", "changed", "changed", "changed", "changed", "changed",
                "changed", "removed", "changed"), events);
    }
}
