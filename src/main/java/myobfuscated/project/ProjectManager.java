/*
 * addAction appends each action to the ActionRecorder and, once a base snapshot exists, an Entry
 * with the snapshot the step left, taken earlier by saveLayerState or built on the spot; undo and
 * redo move position through the entries, keep the action list in step and hand the matching
 * snapshot to restore. Because entries point to the same LayerState objects, dropEntriesFrom and
 * clearStates free a HandleBitmap only when no kept snapshot refers to it. flush writes meta JSON,
 * one deflated file per layer and the actions; load reads them back or replays the actions, then
 * takes the new base.
 */
package myobfuscated.project;

import android.content.Context;
import android.graphics.Bitmap;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.state.layer.AssetLayer;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.state.layer.Layer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import myobfuscated.actions.Action;
import myobfuscated.actions.BackgroundColorAction;
import myobfuscated.actions.BackgroundTileAction;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.document.Document;
import myobfuscated.drawing.DrawingState;
import myobfuscated.layerstate.AssetLayerState;
import myobfuscated.layerstate.BitmapLayerState;
import myobfuscated.layerstate.LayerState;
import myobfuscated.replay.ActionPlayer;
import myobfuscated.replay.ActionRecorder;
import myobfuscated.texture.PixelReader;

/**
 * The history and files of one document's project. Every recorded action goes to the action
 * history (the actions file); each one after the first also gets a snapshot of the layer states
 * it left, so it can be undone and redone. Snapshots share the states of layers they did not
 * change. Runs on the GL thread.
 */
public class ProjectManager {

    public interface ProjectListener {
        void onProjectSaved(Project project);
    }

    /**
     * The layer states, background state and selection after one step.
     */
    public static class Snapshot {
        private final Size size;
        /**
         * May share LayerState objects with other snapshots; the list object itself belongs to
         * this snapshot.
         */
        private final List<LayerState> layerStates;
        private final AssetLayerState background;
        /**
         * Not final: notifyLayerSelectionChanged writes a later selection into the current step so
         * undo and redo bring it back.
         */
        private int selectedIndex;

        Snapshot(Size size, List<LayerState> layerStates, AssetLayerState background, int selectedIndex) {
            this.size = size;
            this.layerStates = layerStates;
            this.background = background;
            this.selectedIndex = selectedIndex;
        }

        public List<LayerState> getLayerStates() {
            return layerStates;
        }

        /**
         * Linear search by layer id; returns null when the layer is not in this snapshot, e.g. one
         * added after it was taken.
         */
        private LayerState find(UUID id) {
            for (LayerState state : layerStates) {
                if (state.id.equals(id)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * One undoable step: its action, to re-add on redo, and the snapshot it left.
     */
    private static class Entry {
        final Action action;
        final Snapshot after;
        /** What undo and redo return: 1 background, 0 the layer list, 4 + index one layer. */
        final int code;

        Entry(Action action, Snapshot after, int code) {
            this.action = action;
            this.after = after;
            this.code = code;
        }
    }

    private final Document document;
    private final DrawingView view;
    private Project project;
    private ActionRecorder history;
    /**
     * Snapshot of the first recorded action or of the loaded state; undo never goes further back.
     * Null until one of these happens and again after clearStates.
     */
    private Snapshot base;
    private final List<Entry> entries = new ArrayList<>();
    /** How many entries are applied; entries from here on can be redone. */
    private int position;
    /**
     * Snapshot kept by saveLayerState for the next addAction, with pendingLayer the index of the
     * saved layer or -1 when all layers were saved.
     */
    private Snapshot pending;
    private int pendingLayer = -1;
    private boolean previewDirty;
    private boolean active;
    private boolean paused;
    private DrawingEngine.ToggleListener toggleListener;
    private ProjectListener projectListener;
    private HandleBitmap renderTarget;
    private HandleBitmap replayTarget;

    public ProjectManager(Document document, DrawingView view) {
        this.document = document;
        this.view = view;
    }

    /**
     * The history is read from the project's actions file, when there is one.
     */
    public void setProject(Project project) {
        this.project = project;
        // Creating the recorder reads the project's actions file right away; the undo entries and
        // base are left as they are.
        this.history = new ActionRecorder(project.getActionsFile());
    }

    public Project getProject() {
        return project;
    }

    public ActionRecorder getActionHistory() {
        return history;
    }

    public void initProjectFolder() {
        project.getDirectory().mkdirs();
        project.getImagesDir();
    }

    /**
     * Forgets every action; the next one recorded becomes the start, which cannot be undone.
     */
    public void resetHistory() {
        clearStates();
        history.clear();
        notifyToggle();
    }

    public void addAction(Action action) {
        history.add(action);
        previewDirty = true;
        // Taken before the new entry is added, so it is the state before this step.
        Snapshot current = getSnapshot();
        Snapshot after = pending;
        // The copy keeps the current state objects but takes the document's present selection
        // index.
        if (after == null) {
            // Nothing was saved for this step: the layers stay as they were.
            after = current == null ? takeSnapshot(null) : new Snapshot(current.size, new ArrayList<>(current.layerStates),
                    current.background, document.getSelectedIndex());
        }
        // With no base yet, this snapshot becomes the start and no Entry is made, so position
        // stays 0.
        if (base == null) {
            base = after;
        } else {
            // Recording after an undo discards the redo entries beyond position, releasing bitmaps
            // only they held.
            dropEntriesFrom(position);
            // Background actions always get code 1, even when a layer was saved; e.g. a stroke
            // after saveLayerState on layer 2 gets 4 + 2 = 6, and a step with no single saved
            // layer gets 0.
            int code = action instanceof BackgroundColorAction || action instanceof BackgroundTileAction ? 1
                    : pendingLayer >= 0 ? 4 + pendingLayer : 0;
            entries.add(new Entry(action, after, code));
            position++;
        }
        // Cleared so a later action without saveLayerState does not reuse this step's snapshot.
        pending = null;
        pendingLayer = -1;
        notifyToggle();
    }

    /**
     * Keeps the state a step leaves, before its action is added: of one layer, or of all when
     * layer is null.
     */
    public void saveLayerState(Layer layer) {
        pending = takeSnapshot(layer);
        // indexOf gives -1 for a layer not in the document, which addAction treats like a
        // whole-list save.
        pendingLayer = layer == null ? -1 : document.getLayers().indexOf(layer);
    }

    /**
     * The states the current step left; null before the first action.
     */
    public Snapshot getSnapshot() {
        // position 0 gives base, else the after-snapshot of the last applied entry, e.g. position
        // 3 gives entries[2].
        return position == 0 ? base : entries.get(position - 1).after;
    }

    private Snapshot takeSnapshot(Layer changed) {
        Snapshot current = getSnapshot();
        List<LayerState> states = new ArrayList<>();
        for (BitmapLayer layer : document.getLayers()) {
            // Only when one layer changed and a previous snapshot exists are the other layers' old
            // state objects reused; the changed layer and layers missing from it get a new
            // toState.
            LayerState kept = changed != null && layer != changed && current != null ? current.find(layer.getId()) : null;
            states.add(kept != null ? kept : layer.toState());
        }
        // The background state is always taken afresh, even when only one layer changed.
        return new Snapshot(document.getCanvasSize(), states, document.getBackgroundLayer().createState(), document.getSelectedIndex());
    }

    public boolean canUndo() {
        // position > 0 means at least one entry is applied; the base alone gives nothing to undo.
        return active && !paused && position > 0;
    }

    public boolean canRedo() {
        return active && !paused && position < entries.size();
    }

    /**
     * Returns what changed (see Entry.code), or Integer.MAX_VALUE when there is nothing to undo.
     */
    public int undo() {
        if (!canUndo()) {
            return Integer.MAX_VALUE;
        }
        // After the decrement getSnapshot returns the previous step's snapshot, which is what
        // restore applies; the entry's own code still says what to touch.
        Entry entry = entries.get(--position);
        // The action list drops its last action in step, matching the applied entries.
        history.removeLast();
        restore(entry.code, getSnapshot());
        return entry.code;
    }

    public int redo() {
        if (!canRedo()) {
            return Integer.MAX_VALUE;
        }
        Entry entry = entries.get(position++);
        // The entry's action goes back on the list and its own after snapshot is applied.
        history.add(entry.action);
        restore(entry.code, entry.after);
        return entry.code;
    }

    /**
     * One layer is given back its pixels and properties in place, so whoever holds it keeps
     * working; the background likewise; otherwise the document is rebuilt.
     */
    private void restore(int code, Snapshot snapshot) {
        if (code >= 4) {
            // code minus 4 is the layer index, e.g. code 6 restores layer 2 by finding its state
            // by id in the snapshot.
            BitmapLayer layer = document.getLayers().get(code - 4);
            LayerState state = snapshot.find(layer.getId());
            // The layer gets bitmap.copy() rather than the snapshot's own bitmap, which the
            // history keeps and later releases.
            layer.setBitmap(((BitmapLayerState) state).bitmap.copy());
            layer.applyState(view.getContext(), state);
        } else if (code == 1) {
            document.getBackgroundLayer().applyState(view.getContext(), snapshot.background);
        } else {
            // Code 0 rebuilds all layers, size and selection from the snapshot.
            document.restore(snapshot.size, snapshot.layerStates, snapshot.background, snapshot.selectedIndex);
        }
        previewDirty = true;
        notifyToggle();
    }

    /**
     * A selection made on its own (the layers are the ones the current step left) is kept in
     * that step.
     */
    public void notifyLayerSelectionChanged() {
        Snapshot current = getSnapshot();
        // Count and order of layer ids must match the current step; after any structural change
        // the selection is left alone.
        if (current == null || current.layerStates.size() != document.getLayerCount()) {
            return;
        }
        for (int i = 0; i < current.layerStates.size(); i++) {
            if (!current.layerStates.get(i).id.equals(document.getLayers().get(i).getId())) {
                return;
            }
        }
        // Writes into the shared snapshot object, so undoing or redoing back to this step
        // reselects this index.
        current.selectedIndex = document.getSelectedIndex();
    }

    /**
     * The number of actions the drawing is made of.
     */
    public int getStateCount() {
        return history.getCount();
    }

    public void writeHistory() {
        history.write();
    }

    /**
     * Writes the meta file, one file per layer (its pixels, deflated) and the actions.
     */
    public void flush() {
        try {
            JSONObject meta = new JSONObject();
            meta.put("width", document.getWidth());
            meta.put("height", document.getHeight());
            meta.put("selected", document.getSelectedIndex());
            meta.put("actions", history.getCount());
            JSONArray layers = new JSONArray();
            // One direct buffer of width * height * 4 bytes in native order is reused for every
            // layer, e.g. 3,200,000 bytes for a 1000 by 800 canvas.
            ByteBuffer pixels = ByteBuffer.allocateDirect(document.getWidth() * document.getHeight() * 4).order(ByteOrder.nativeOrder());
            for (BitmapLayer layer : document.getLayers()) {
                layers.put(new JSONObject().put("id", layer.getId().toString()).put("blendMode", layer.getBlendMode().name())
                        .put("opacity", layer.getOpacity()).put("visible", layer.isVisible()).put("locked", layer.isLocked()));
                PixelReader.readInto(layer.getBitmap(), pixels);
                // deflateToFile reads a heap buffer's array.
                ByteBuffer copy = ByteBuffer.allocate(pixels.capacity());
                // rewind puts the copy's position back to 0 so deflateToFile starts at the first
                // pixel.
                copy.put(pixels).rewind();
                BitmapUtils.deflateToFile(copy, layerFile(layer.getId()));
            }
            meta.put("layers", layers);
            AssetLayer background = document.getBackgroundLayer();
            meta.put("background", new JSONObject().put("id", background.getId().toString()).put("color", background.getColor())
                    .put("tile", background.getAssetName()).put("visible", background.isVisible()).put("deferred", background.isDeferred()));
            FileUtils.writeJson(project.getMetaFile(), meta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        history.write();
        if (projectListener != null) {
            projectListener.onProjectSaved(project);
        }
    }

    private File layerFile(UUID id) {
        return new File(project.getDirectory(), id + ".layer");
    }

    /**
     * Rebuilds the document from the layer files when they were written with the whole history;
     * otherwise tells onReset and replays the history, reporting each brush stroke. Progress goes
     * from 0 to 100 either way. The loaded state is the new start of undo.
     */
    public void load(Context context, Callback<Integer> progress, Runnable onReset, ActionPlayer.StrokeListener strokeListener) {
        clearStates();
        JSONObject meta = FileUtils.readJson(project.getMetaFile());
        // The layer files are used only when meta exists and its action count equals the history's
        // count; otherwise, or when loadLayers fails, the drawing is replayed from the actions.
        if (meta == null || meta.optInt("actions") != history.getCount() || !loadLayers(context, meta, progress)) {
            onReset.run();
            final List<Action> actions = history.getActions();
            // The canvas size is not known until the create action has run.
            ActionPlayer.play(context, actions, 0, 0, null, new DrawingState(document), false, new ActionPlayer.Callback() {
                @Override
                public void onStart() {
                    progress.accept(0);
                }

                @Override
                public boolean onAction(int index, boolean hasClear) {
                    // Integer percent of actions done, e.g. 4 actions give 25, 50, 75, 100; with
                    // no actions onAction never runs, so there is no division by zero.
                    progress.accept((index + 1) * 100 / actions.size());
                    return true;
                }

                @Override
                public void onFinish(int actionCount) {
                }
            }, strokeListener);
        }
        // Whichever path ran, the document's current layers become the undo start.
        base = takeSnapshot(null);
        notifyToggle();
    }

    private boolean loadLayers(Context context, JSONObject meta, Callback<Integer> progress) {
        try {
            Size size = new Size(meta.getInt("width"), meta.getInt("height"));
            JSONArray layers = meta.getJSONArray("layers");
            List<LayerState> states = new ArrayList<>();
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                UUID id = UUID.fromString(layer.getString("id"));
                File file = layerFile(id);
                // Each layer file is named after the layer id and must inflate to width * height *
                // 4 bytes; a missing file counts as null.
                ByteBuffer pixels = file.exists() ? BitmapUtils.inflateFromFile(file, size.width * size.height * 4) : null;
                if (pixels == null) {
                    // Bitmaps of layers already read are released before giving up, since no
                    // snapshot holds them.
                    release(states);
                    return false;
                }
                Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(pixels);
                states.add(BitmapLayerState.create(id, HandleBitmap.create(bitmap), BlendMode.getBlendModeByName(layer.getString("blendMode")),
                        (float) layer.getDouble("opacity"), layer.getBoolean("visible"), layer.getBoolean("locked")));
                // The Android bitmap is recycled once HandleBitmap.create has made the handle; the
                // state keeps only the handle.
                bitmap.recycle();
                // e.g. 3 layers report 33, 66, 100.
                progress.accept((i + 1) * 100 / layers.length());
            }
            JSONObject bg = meta.getJSONObject("background");
            // The background is always restored with blend NORMAL, opacity 100 and a new stateId;
            // a missing tile key gives a null asset name.
            AssetLayerState background = new AssetLayerState(UUID.fromString(bg.getString("id")), UUID.randomUUID(), size.width, size.height,
                    BlendMode.NORMAL, 100, bg.getBoolean("visible"), bg.getInt("color"), bg.optString("tile", null), bg.getBoolean("deferred"));
            document.restore(size, states, background, meta.getInt("selected"));
            // The states are released once document.restore has used them; load then takes its own
            // snapshot as the undo start.
            release(states);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isPreviewDirty() {
        return previewDirty;
    }

    /**
     * Writes the composed picture as the project's PNG preview.
     */
    public void savePreview(HandleBitmap resultTexture) {
        Bitmap bitmap = HandleBitmap.toBitmap(resultTexture);
        BitmapUtils.compressToFile(new File(project.getPreviewPath()), bitmap, Bitmap.CompressFormat.PNG);
        bitmap.recycle();
        // Cleared only here and set by addAction and restore, so isPreviewDirty tells whether the
        // preview lags behind the drawing.
        previewDirty = false;
    }

    public void removeProject() {
        FileUtils.deleteRecursively(project.getDirectory());
    }

    public void setToggleListener(DrawingEngine.ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public void setProjectListener(ProjectListener projectListener) {
        this.projectListener = projectListener;
    }

    private void notifyToggle() {
        if (toggleListener != null) {
            toggleListener.onToggle(canUndo(), canRedo());
        }
    }

    /**
     * Undo and redo work only while active and not paused.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Also after the surface came back: active again, and when release dropped the states, the
     * current layers become the new start of undo.
     */
    public void resume() {
        active = true;
        paused = false;
        if (base == null) {
            base = takeSnapshot(null);
        }
        notifyToggle();
    }

    /**
     * The compositor's target, which the document's selected layer is drawn through.
     */
    public void setRenderTarget(HandleBitmap renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void setReplayTarget(HandleBitmap replayTarget) {
        this.replayTarget = replayTarget;
    }

    /**
     * Frees every kept state (their textures die with the GL context); the history stays.
     */
    public void release() {
        clearStates();
    }

    private void clearStates() {
        // Entries go first while base is still set, so states shared with base are kept there and
        // then released exactly once by release(base.layerStates).
        dropEntriesFrom(0);
        if (base != null) {
            release(base.layerStates);
        }
        base = null;
        pending = null;
        pendingLayer = -1;
    }

    /**
     * Drops entries from index on and frees the states no kept snapshot shares.
     */
    private void dropEntriesFrom(int index) {
        // Copied before clear, because the subList view empties with it.
        List<Entry> dropped = new ArrayList<>(entries.subList(index, entries.size()));
        entries.subList(index, entries.size()).clear();
        // position is pulled back when it pointed past the cut, e.g. dropping from 2 with position
        // 5 leaves 2.
        position = Math.min(position, index);
        // Identity, not equals, decides sharing, since snapshots share the very same LayerState
        // objects.
        Set<LayerState> kept = Collections.newSetFromMap(new IdentityHashMap<LayerState, Boolean>());
        if (base != null) {
            kept.addAll(base.layerStates);
        }
        for (Entry entry : entries) {
            kept.addAll(entry.after.layerStates);
        }
        for (Entry entry : dropped) {
            for (LayerState state : entry.after.layerStates) {
                // add returns true only the first time a state is seen, so a state shared by
                // several dropped entries is released once, and one still in base or a kept entry
                // not at all.
                if (kept.add(state)) {
                    ((BitmapLayerState) state).bitmap.release();
                }
            }
        }
    }

    private static void release(List<LayerState> states) {
        for (LayerState state : states) {
            ((BitmapLayerState) state).bitmap.release();
        }
    }
}
