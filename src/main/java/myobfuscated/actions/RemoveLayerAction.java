/*
 * Records removing the layer at a list index and replays it through the document; the stream form
 * is that single int.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The layer at an index is removed.
 */
public class RemoveLayerAction extends Action {

    private final int index;

    public RemoveLayerAction(int index) {
        this.index = index;
    }

    public RemoveLayerAction(ObjectInputStream in) throws IOException {
        this(in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        // The stored index is passed on unchanged; it is not checked against the current layer
        // count here.
        document.removeLayer(index);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(index);
    }
}
