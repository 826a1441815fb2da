/*
 * Records a solid fill of the selected layer as one colour int, and reports itself as a layer
 * action because only that layer's pixels change.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The selected layer is filled with one colour.
 */
public class FillLayerAction extends Action {

    private final int color;

    public FillLayerAction(int color) {
        this.color = color;
    }

    public FillLayerAction(ObjectInputStream in) throws IOException {
        this(in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        // No layer is stored, so the fill goes to whichever layer is selected when replay reaches
        // this step.
        document.fillSelectedLayer(color);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(color);
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }
}
