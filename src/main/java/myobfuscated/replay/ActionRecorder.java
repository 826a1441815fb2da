/*
 * Keeps the list of recorded actions in memory and mirrors it to one file: an int count followed
 * by each action's own serialized form. The constructor reads the file, add and removeLast change
 * the list, and only write puts it back on disk, replacing the whole file.
 */
package myobfuscated.replay;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import myobfuscated.actions.Action;

/**
 * The actions that make up a drawing, oldest first, and the actions file they are kept in. The
 * GL thread records while export threads read, so every member is synchronized.
 */
public class ActionRecorder {

    public interface ActionsListener {
        void onActionsLoaded(int totalRecorded, int totalFiltered, int actionNum, float drawScale, float texelSize);
    }

    private final File file;
    private final List<Action> actions = new ArrayList<>();

    /**
     * Reads the file when it exists; a file that breaks off keeps the actions read before.
     */
    public ActionRecorder(File file) {
        this.file = file;
        if (file.exists()) {
            // Action.read must consume exactly what Action.writeTo wrote, or every later action is
            // misread.
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    actions.add(Action.read(in));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized int getCount() {
        return actions.size();
    }

    public synchronized void add(Action action) {
        actions.add(action);
    }

    public synchronized void removeLast() {
        actions.remove(actions.size() - 1);
    }

    public synchronized void clear() {
        actions.clear();
    }

    public synchronized List<Action> getActions() {
        // Returns a copy, so callers can iterate while the GL thread keeps adding.
        return new ArrayList<>(actions);
    }

    /**
     * The actions from index from on. The listener hears how many are recorded and how many are
     * returned; actions are kept in canvas pixels, so they replay at scale 1, one texel a pixel.
     */
    public synchronized List<Action> getActions(Context context, int from, ActionsListener listener) {
        // from is capped at the size, e.g. 10 actions with from 12 give an empty list and the
        // listener hears 10, 0, 12.
        List<Action> result = new ArrayList<>(actions.subList(Math.min(from, actions.size()), actions.size()));
        if (listener != null) {
            listener.onActionsLoaded(actions.size(), result.size(), from, 1f, 1f);
        }
        return result;
    }

    public synchronized void write() {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The count is written first, matching what the constructor reads.
            out.writeInt(actions.size());
            for (Action action : actions) {
                action.writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
