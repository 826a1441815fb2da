/*
 * Records a visibility change as an index and a flag. Replay picks the background for a negative
 * index and otherwise the layer at that position, so the layer order at replay must match the
 * order when the step was recorded.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A layer, or the background at index -1, is shown or hidden.
 */
public class LayerVisibilityAction extends Action {

    private final int index;
    private final boolean visible;

    public LayerVisibilityAction(int index, boolean visible) {
        this.index = index;
        this.visible = visible;
    }

    public LayerVisibilityAction(ObjectInputStream in) throws IOException {
        this(in.readInt(), in.readBoolean());
    }

    @Override
    public void apply(Context context, Document document) {
        // Index -1 is the background.
        if (index < 0) {
            // Every negative index, not only -1, reaches this branch.
            document.setBackgroundVisible(visible);
        } else {
            document.getLayers().get(index).setVisible(visible);
        }
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(index);
        out.writeBoolean(visible);
    }
}
