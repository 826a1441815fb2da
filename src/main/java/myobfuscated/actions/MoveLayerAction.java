/*
 * Records moving a layer between two list positions and replays it through the document; the
 * stream form is the from index followed by the to index.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A layer is moved from one index to another.
 */
public class MoveLayerAction extends Action {

    private final int from;
    private final int to;

    public MoveLayerAction(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public MoveLayerAction(ObjectInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first int read becomes from, matching the
        // order write uses.
        this(in.readInt(), in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        document.moveLayer(from, to);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(from);
        out.writeInt(to);
    }
}
