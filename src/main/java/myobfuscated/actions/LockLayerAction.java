/*
 * Records setting the lock flag of the layer at a list index and replays it on a document; write
 * and the stream constructor keep one order, the int index and then the boolean.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A layer is locked or unlocked.
 */
public class LockLayerAction extends Action {

    private final int index;
    private final boolean locked;

    public LockLayerAction(int index, boolean locked) {
        this.index = index;
        this.locked = locked;
    }

    public LockLayerAction(ObjectInputStream in) throws IOException {
        this(in.readInt(), in.readBoolean());
    }

    @Override
    public void apply(Context context, Document document) {
        // The stored index is used as is, so it must still point to the intended layer when
        // replayed.
        document.getLayers().get(index).setLocked(locked);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(index);
        out.writeBoolean(locked);
    }
}
