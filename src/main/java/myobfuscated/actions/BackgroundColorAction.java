/*
 * Records a background colour as a single int that write stores and the stream constructor reads
 * back, and replay passes that value to the document unchanged each time the actions are applied.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The background becomes one colour (ARGB).
 */
public class BackgroundColorAction extends Action {

    private final int color;

    public BackgroundColorAction(int color) {
        this.color = color;
    }

    public BackgroundColorAction(ObjectInputStream in) throws IOException {
        this(in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        document.setBackgroundColor(color);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(color);
    }
}
