/*
 * Records which layer index became selected and replays it; the stroke, shape, text and transform
 * actions all draw on the selected layer, so their replay depends on this one running first.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The layer at an index becomes the selected one.
 */
public class SelectLayerAction extends Action {

    private final int index;

    public SelectLayerAction(int index) {
        this.index = index;
    }

    public SelectLayerAction(ObjectInputStream in) throws IOException {
        this(in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        document.selectLayer(index);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(index);
    }
}
