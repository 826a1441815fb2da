/*
 * Records the addition of a solid-colour layer. Replay passes only the colour to the document,
 * while the width and height are written and read back along with it.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A layer filled with one colour, added above the selected one. The size is the canvas size it
 * was made for.
 */
public class AddEmptyLayerAction extends Action {

    private final int color;
    private final int width;
    private final int height;

    public AddEmptyLayerAction(int color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
    }

    public AddEmptyLayerAction(ObjectInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the three ints come back in the order write
        // used: colour, width, height.
        this(in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        document.addEmptyLayer(color);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(color);
        out.writeInt(width);
        out.writeInt(height);
    }
}
