/*
 * Checks ProjectManager's history: saving a project, reopening it from its layer files or by
 * replaying its actions, and undo and redo over saved layer states. setUp starts a project in the
 * engine's order: empty document, new project record, project folder, cleared history, a
 * CreateProjectAction, then the history written out. Each later step follows one pattern: change
 * the document, save the touched layer state (null for every layer), then add the action, so each
 * action has a state to return to.
 */
package myobfuscated.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.ProjectFiles;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.actions.AddEmptyLayerAction;
import myobfuscated.actions.BackgroundColorAction;
import myobfuscated.actions.CreateProjectAction;
import myobfuscated.actions.FillLayerAction;
import myobfuscated.actions.SelectLayerAction;
import myobfuscated.actions.SetOpacityAction;
import myobfuscated.brush.BrushData;
import myobfuscated.brush.BrushStrokeAction;
import myobfuscated.document.Document;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    private Context context;
    private Document document;
    private ProjectManager manager;
    private final List<String> toggles = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        document = new Document(context);
        manager = new ProjectManager(document, new DrawingView(context));
        manager.setActive(true);
        // Each entry is canUndo and canRedo after a change, e.g. "true/false" after a new step.
        manager.setToggleListener((canUndo, canRedo) -> toggles.add(canUndo + "/" + canRedo));
        // As the engine starts a new project (sizes are powers of two, as the host's GL needs).
        document.createEmpty(new Size(64, 32));
        manager.setProject(ProjectFiles.newProject());
        manager.initProjectFolder();
        manager.resetHistory();
        manager.addAction(new CreateProjectAction(64, 32));
        manager.writeHistory();
    }

    /** As the engine's layer-list actions: change, save all states, record. */
    private void addLayer(int color) {
        document.addEmptyLayer(color);
        // Adding changes the stack itself, so every layer's state is saved rather than one.
        manager.saveLayerState(null);
        manager.addAction(new AddEmptyLayerAction(color, 64, 32));
    }

    /** As the engine's pushLayerAction. */
    private void fill(int color) {
        document.fillSelectedLayer(color);
        // A fill touches only the selected layer, so only its state is saved.
        manager.saveLayerState(document.getSelectedLayer());
        manager.addAction(new FillLayerAction(color));
    }

    private void drawProject() {
        addLayer(Color.RED);
        document.setOpacity(40);
        manager.saveLayerState(null);
        manager.addAction(new SetOpacityAction(40));
        manager.addAction(new SelectLayerAction(0));
        document.selectLayer(0);
        manager.notifyLayerSelectionChanged();
        BrushData brush = new BrushData(3, null, 12f, 0.1f, 1f, BlendMode.NORMAL);
        // Brush type 3 at zoom 2f with size 12f; these come back through the replay callback as "3
        // ... 2.0 12.0".
        BrushStrokeAction stroke = new BrushStrokeAction(brush, Color.BLUE, 2f, new float[]{5, 5, 1, 9, 9, 1});
        stroke.apply(context, document);
        manager.saveLayerState(document.getSelectedLayer());
        manager.addAction(stroke);
    }

    private Document reopen(List<Integer> progress, List<String> events) {
        Document reopened = new Document(context);
        ProjectManager loader = new ProjectManager(reopened, new DrawingView(context));
        loader.setProject(ProjectFiles.loadProject(manager.getProject().getDirectoryName()));
        // load reports progress up to 100, calls the reset callback before a replay and reports
        // the brush of each replayed stroke.
        loader.load(context, progress::add, () -> events.add("reset"),
                (type, color, blendMode, zoom, size) -> events.add(type + " " + color + " " + zoom + " " + size));
        assertEquals(manager.getActionHistory().getCount(), loader.getActionHistory().getCount());
        // Five states, one per recorded step: creation, added layer, opacity, selection and
        // stroke.
        assertEquals(5, loader.getStateCount());
        return reopened;
    }

    /**
     * Covers size, selection and each layer's opacity, visibility, lock and blend mode, leaving
     * out ids.
     */
    private static String describe(Document document) {
        StringBuilder text = new StringBuilder(document.getWidth() + "x" + document.getHeight() + " selected " + document.getSelectedIndex());
        for (LayerInfo info : document.getLayerInfos()) {
            text.append(", ").append(info.opacity).append(info.visible).append(info.locked).append(info.blendMode);
        }
        return text.toString();
    }

    @Test
    public void savedProjectLoadsFromLayerFilesOrByReplay() {
        drawProject();
        manager.flush();
        Project project = manager.getProject();
        assertTrue(ProjectFiles.listProjects().stream().anyMatch(listed -> listed.getDirectory().equals(project.getDirectory())));

        List<Integer> progress = new ArrayList<>();
        List<String> events = new ArrayList<>();
        Document fromFiles = reopen(progress, events);
        // Loading from layer files keeps layer ids and fires neither reset nor brush callbacks,
        // since nothing is replayed.
        assertEquals(document.getLayerInfos().get(1).id, fromFiles.getLayerInfos().get(1).id);
        assertEquals(describe(document), describe(fromFiles));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(events.isEmpty());

        // Without its layer files the project is rebuilt from the history.
        for (File file : project.getDirectory().listFiles()) {
            if (file.getName().endsWith(".layer")) {
                assertTrue(file.delete());
            }
        }
        progress.clear();
        Document replayed = reopen(progress, events);
        assertEquals(describe(document), describe(replayed));
        // The replay resets once, then reports the single stroke's brush: type 3, blue, zoom 2.0,
        // size 12.0.
        assertEquals("[reset, 3 " + Color.BLUE + " 2.0 12.0]", events.toString());
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void undoAndRedoRestoreLayersAndReportWhatChanged() {
        assertFalse(manager.canUndo());
        // With nothing to undo, undo returns Integer.MAX_VALUE, as redo does below with nothing to
        // redo.
        assertEquals(Integer.MAX_VALUE, manager.undo());
        addLayer(Color.RED);
        fill(Color.GREEN);
        document.setBackgroundColor(Color.YELLOW);
        manager.saveLayerState(null);
        manager.addAction(new BackgroundColorAction(Color.YELLOW));
        // Creation plus the three steps.
        assertEquals(4, manager.getStateCount());
        assertEquals("true/false", toggles.get(toggles.size() - 1));

        // Steps are undone newest first: background colour, then fill, then the added layer, each
        // with its own return value.
        assertEquals(1, manager.undo());
        assertEquals(Color.WHITE, document.getBackgroundLayerInfo().fillColor);
        assertEquals(4 + 1, manager.undo());
        assertEquals(0, manager.undo());
        assertEquals(1, document.getLayerCount());
        assertEquals(0, document.getSelectedIndex());
        assertFalse(manager.canUndo());
        assertTrue(manager.canRedo());
        // Undone steps leave the action history count, here back to the creation action alone,
        // while staying available to redo.
        assertEquals(1, manager.getActionHistory().getCount());

        assertEquals(0, manager.redo());
        assertEquals(2, document.getLayerCount());
        assertEquals(1, document.getSelectedIndex());
        assertEquals(4 + 1, manager.redo());
        // The state count follows the current position: creation plus two redone steps gives 3,
        // and the new fill below makes it 4.
        assertEquals(3, manager.getStateCount());

        // A new step after undo drops what could be redone.
        fill(Color.BLACK);
        assertFalse(manager.canRedo());
        assertEquals(Integer.MAX_VALUE, manager.redo());
        assertEquals(4, manager.getStateCount());

        // While paused the manager reports no undo even with steps recorded; resume brings it
        // back.
        manager.setPaused(true);
        assertFalse(manager.canUndo());
        manager.resume();
        assertTrue(manager.canUndo());
    }

    @Test
    public void selectionAloneIsKeptInItsStep() {
        addLayer(Color.RED);
        // The selection change is its own action between the two additions.
        manager.addAction(new SelectLayerAction(0));
        document.selectLayer(0);
        manager.notifyLayerSelectionChanged();
        // The new layer goes above the selected bottom layer, so it lands at index 1 and is
        // selected.
        addLayer(Color.BLUE);
        assertEquals(1, document.getSelectedIndex());

        // The first undo drops the blue layer back to the selection step's state with layer 0
        // selected; the second undoes the selection alone, back to index 1.
        assertEquals(0, manager.undo());
        assertEquals(2, document.getLayerCount());
        assertEquals(0, document.getSelectedIndex());
        assertEquals(0, manager.undo());
        assertEquals(1, document.getSelectedIndex());
    }
}
