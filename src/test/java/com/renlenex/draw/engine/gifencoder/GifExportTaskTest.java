/*
 * Runs GifExportTask over a recorded ActionRecorder history and checks the callback order, the
 * frame count and the files it saves. history builds a 64x32 project, adds a white layer, then
 * adds a number of fill actions. export runs the task on the test thread and then idles the main
 * looper so that posted callbacks and toasts arrive. The frame callback can cancel the task
 * partway through, to test that saving stops.
 */
package com.renlenex.draw.engine.gifencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import myobfuscated.actions.AddEmptyLayerAction;
import myobfuscated.actions.CreateProjectAction;
import myobfuscated.actions.FillLayerAction;
import myobfuscated.replay.ActionRecorder;

@RunWith(RobolectricTestRunner.class)
public class GifExportTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<String> saved = new ArrayList<>();
    private GifExportTask task;

    private ActionRecorder history(int fills) {
        // The history is given a cache file; these tests only add actions to it in memory.
        ActionRecorder history = new ActionRecorder(new File(context.getCacheDir(), "none.dat"));
        history.add(new CreateProjectAction(64, 32));
        history.add(new AddEmptyLayerAction(Color.WHITE, 64, 32));
        for (int i = 0; i < fills; i++) {
            // Each fill uses a different red, so consecutive frames differ.
            history.add(new FillLayerAction(Color.rgb(i, 0, 0)));
        }
        return history;
    }

    private void export(ActionRecorder history, int cancelAfterFrames) {
        task = new GifExportTask(context, 64, 32, history, new GifExportTask.GifExportCallback() {
            @Override
            public void onFrameRendered() {
                events.add("frame");
                // events already holds the "start" entry, so a limit of 3 cancels at the second
                // frame; -1 never matches.
                if (events.size() == cancelAfterFrames) {
                    task.setCancelled(true);
                }
            }

            @Override
            public void onExportStarted(int frameCount, File folder) {
                events.add("start " + frameCount);
            }

            @Override
            public void onExportFinished(ArrayList<String> savedFramesPath, int actionCount, int frameWidth, int frameHeight) {
                events.add("finished " + actionCount + " " + frameWidth + "x" + frameHeight);
                saved.addAll(savedFramesPath);
            }
        });
        task.run();
        // Runs the callbacks the task posted to the main thread before the assertions read events
        // and saved.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedHistorySavesAboutTenFrames() {
        // 25 actions: a frame every third one, and the last.
        export(history(23), -1);
        // 23 fills plus the project and layer actions make 25. The start callback announces 10
        // frames, while 9 frame files are saved.
        assertEquals("start 10", events.get(0));
        assertEquals("finished 25 800x400", events.get(events.size() - 1));
        assertEquals(9, saved.size());
        // The last saved frame is named after action index 24, the final action.
        assertTrue(saved.get(8).endsWith("/24"));
        for (String path : saved) {
            // Header (4 ints) and 800 x 400 RGBA pixels.
            assertEquals(16 + 800 * 400 * 4, new File(path).length());
        }
    }

    @Test
    public void cancelledTaskStopsSavingFrames() {
        export(history(23), 3);
        // Cancelling during the second frame callback leaves only two saved frames.
        assertEquals(2, saved.size());
    }

    @Test
    public void emptyHistoryFinishesWithNoFrames() {
        export(new ActionRecorder(new File(context.getCacheDir(), "none.dat")), -1);
        // An empty history sends no start or frame callbacks, only a finish with 0 actions.
        assertEquals("[finished 0 800x400]", events.toString());
        assertTrue(saved.isEmpty());
        assertEquals(context.getString(com.hxt.leyoucaituds.R.string.cant_create_gif_with_all_actions), ShadowToast.getTextOfLatestToast());
    }
}
