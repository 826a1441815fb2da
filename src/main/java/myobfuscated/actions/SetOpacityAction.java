/*
 * Records an opacity given to the selected layer and replays it through the document; the value is
 * stored as one float.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The selected layer's opacity (0 to 100).
 */
public class SetOpacityAction extends Action {

    private final float opacity;

    public SetOpacityAction(float opacity) {
        this.opacity = opacity;
    }

    public SetOpacityAction(ObjectInputStream in) throws IOException {
        this(in.readFloat());
    }

    @Override
    public void apply(Context context, Document document) {
        // The value is passed on unchanged; nothing here keeps it within 0 to 100.
        document.setOpacity(opacity);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeFloat(opacity);
    }
}
