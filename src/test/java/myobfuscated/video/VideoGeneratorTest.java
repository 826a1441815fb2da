/*
 * Robolectric test that runs a VideoGenerator over a recorded four-action history (a new 64 by 32
 * project, a white layer, a red fill, a blue fill) and logs every callback as text, checking the
 * order of progress reports and the outcome, both for a full run and for a run cancelled from
 * inside a progress callback.
 */
package myobfuscated.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.renlenex.draw.engine.ProjectFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.actions.AddEmptyLayerAction;
import myobfuscated.actions.CreateProjectAction;
import myobfuscated.actions.FillLayerAction;
import myobfuscated.replay.ActionRecorder;

@RunWith(RobolectricTestRunner.class)
public class VideoGeneratorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private VideoGenerator generator;

    /**
     * A cancelAtProgress of -1 matches no report, so the run goes to the end.
     */
    private void generate(int cancelAtProgress) {
        ActionRecorder history = new ActionRecorder(new File(context.getCacheDir(), "none.dat"));
        history.add(new CreateProjectAction(64, 32));
        history.add(new AddEmptyLayerAction(Color.WHITE, 64, 32));
        history.add(new FillLayerAction(Color.RED));
        history.add(new FillLayerAction(Color.BLUE));
        generator = new VideoGenerator(context, 64, 32, 320, 160, 30, ProjectFiles.getVideoDir(context), history, new VideoGenerator.Callback() {
            @Override
            public void onProgress(int progress) {
                events.add(String.valueOf(progress));
                if (progress == cancelAtProgress) {
                    // The generator field is assigned before run is called, so the callback can
                    // reach the generator that is calling it.
                    generator.setCancelled(true);
                }
            }

            @Override
            public void onFailed(int progress) {
                events.add("failed " + progress);
            }

            @Override
            public void onFinished(File videoFile, int duration) {
                events.add("finished " + duration + " " + videoFile.exists());
            }
        });
        // run is called on the test thread, and the asserts after generate rely on every callback
        // having come before it returns.
        generator.run();
    }

    @Test
    public void reportsProgressThenTheOutcome() {
        generate(-1);
        // Four reports in steps of 25 for the four recorded actions, then exactly one outcome.
        assertEquals("[25, 50, 75, 100]", events.subList(0, 4).toString());
        assertEquals(5, events.size());
        assertEquals("finished 133 true", events.get(4));
    }

    @Test
    public void cancelledGeneratorStops() {
        generate(50);
        // Cancelling at 50 stops further reports, and onFailed gets the progress reached.
        assertEquals("[25, 50, failed 50]", events.toString());
        // The cancelled run leaves no file in the video directory.
        assertTrue(ProjectFiles.getVideoDir(context).list().length == 0);
    }
}
