/*
 * Drives DrawingActivity through Robolectric lifecycles and reaches its private engine and
 * configuration by reflection. call sends a Command and spins the main looper until the callback
 * stores a result. layers uses call to read the layer list. The tests cover a new drawing made
 * from the gallery through the size screen, which is saved on leaving and reopens. They also check
 * that recreation keeps the project and mode, and that a drawing with no changes leaves no files.
 */
package com.telnevia.artboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ListView;

import com.hxt.leyoucaituds.R;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.Command.Type;
import com.renlenex.draw.engine.Configuration;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.ProjectFiles;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    /**
     * A sentinel that no result can equal, null included, so a null result still ends the wait.
     */
    private static final Object NONE = new Object();

    /** Runs a command on the screen's engine and waits for its result on the main thread. */
    private static Object call(DrawingActivity activity, Type type, Object... args) {
        DrawingEngine engine = ReflectionHelpers.getField(activity, "engine");
        final Object[] result = {NONE};
        engine.executeCommand(new Command(type, r -> result[0] = r, args));
        // Polls about every millisecond for up to 10 s, idling the main looper each time so a
        // callback posted there can run; on timeout the assertion names the command type.
        for (long end = System.currentTimeMillis() + 10000; result[0] == NONE; LockSupport.parkNanos(1000000)) {
            assertTrue("no result for " + type, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private static List<LayerInfo> layers(DrawingActivity activity) {
        // GET_LAYERS answers with a Pair whose first item is the layer list.
        return ((Pair<List<LayerInfo>, ?>) call(activity, Type.GET_LAYERS)).first;
    }

    @Test
    public void newDrawingFromTheGalleryThroughTheSizeScreenIsSavedWhenLeftAndReopens() {
        ActivityController<ProjectsGalleryActivity> gallery = Robolectric.buildActivity(ProjectsGalleryActivity.class).setup();
        gallery.get().findViewById(R.id.btn_new_project).performClick();
        // The gallery started the size screen for a result, and that intent is used to build the
        // size screen.
        Intent sizeRequest = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        SelectCanvasSizeActivity size = Robolectric.buildActivity(SelectCanvasSizeActivity.class, sizeRequest).setup().get();
        size.findViewById(R.id.btn_done).performClick();
        // The size screen's result goes back to the gallery, which then starts the drawing screen
        // caught below.
        shadowOf(gallery.get()).receiveResult(sizeRequest, shadowOf(size).getResultCode(), shadowOf(size).getResultIntent());

        ActivityController<DrawingActivity> drawing =
                Robolectric.buildActivity(DrawingActivity.class, shadowOf(gallery.get()).getNextStartedActivity()).setup();
        call(drawing.get(), Type.ADD_EMPTY_LAYER, 0);
        List<LayerInfo> layers = layers(drawing.get());
        DisplayMetrics screen = size.getResources().getDisplayMetrics();
        // With no other choice made, the configured canvas size equals the display's pixel size.
        assertEquals(new Size(screen.widthPixels, screen.heightPixels),
                ((Configuration) ReflectionHelpers.getField(drawing.get(), "configuration")).size);
        // Pausing the drawing is when it is saved; the gallery is then paused and resumed to
        // reload its list before the drawing is destroyed.
        drawing.pause();
        gallery.pause().resume();
        drawing.stop().destroy();
        ListView list = gallery.get().findViewById(R.id.project_list);
        // Exactly one project is listed, the one just saved.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        DrawingActivity reopened = Robolectric.buildActivity(DrawingActivity.class, shadowOf(gallery.get()).getNextStartedActivity()).setup().get();
        // The layer at index 1 keeps its id, showing the same project was loaded from disk.
        assertEquals(layers.get(1).id, layers(reopened).get(1).id);
    }

    @Test
    public void recreationKeepsTheProjectAndTheMode() {
        ActivityController<DrawingActivity> drawing = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("selectedSize", new Size(64, 64))).setup();
        call(drawing.get(), Type.ADD_EMPTY_LAYER, 0);
        ((DrawingEngine) ReflectionHelpers.getField(drawing.get(), "engine"))
                .executeCommand(new Command(Type.SET_MODE, null, DrawingEngine.Mode.FLOOD_FILL));
        List<LayerInfo> layers = layers(drawing.get());

        // recreate destroys the activity and builds a new one.
        drawing.recreate();
        assertEquals(DrawingEngine.Mode.FLOOD_FILL, call(drawing.get(), Type.GET_MODE));
        assertEquals(layers.get(1).id, layers(drawing.get()).get(1).id);
    }

    @Test
    public void aBlankDrawingIsNotKept() {
        ActivityController<DrawingActivity> drawing = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("selectedSize", new Size(100, 100))).setup();
        // EMPTY_CALL returns only once the engine answers, so set-up has finished before the
        // configuration is read.
        call(drawing.get(), Type.EMPTY_CALL);
        File dir = ((Configuration) ReflectionHelpers.getField(drawing.get(), "configuration")).getProject().getDirectory();
        drawing.pause();
        // Pausing a drawing with no changes leaves no project directory and nothing listed.
        assertFalse(dir.exists());
        assertTrue(ProjectFiles.listProjects().isEmpty());
    }
}
