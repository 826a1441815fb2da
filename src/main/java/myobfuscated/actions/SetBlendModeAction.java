/*
 * Records a blend mode given to the selected layer and replays it through the document.
 */
package myobfuscated.actions;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The selected layer's blend mode.
 */
public class SetBlendModeAction extends Action {

    private final BlendMode blendMode;

    public SetBlendModeAction(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public SetBlendModeAction(ObjectInputStream in) throws IOException {
        // The mode is stored by its name() and looked up by that name on reading, so a constant's
        // name must stay the same for stored records to find it again.
        this(BlendMode.getBlendModeByName(in.readUTF()));
    }

    @Override
    public void apply(Context context, Document document) {
        document.setBlendMode(blendMode);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(blendMode.name());
    }
}
