/*
 * Records a background tile by name only. Replay passes that name to the document together with
 * the context, so the stored name must still match an available asset whenever the actions file is
 * replayed.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The background becomes a tiled asset.
 */
public class BackgroundTileAction extends Action {

    private final String tileName;

    public BackgroundTileAction(String tileName) {
        this.tileName = tileName;
    }

    public BackgroundTileAction(ObjectInputStream in) throws IOException {
        this(in.readUTF());
    }

    @Override
    public void apply(Context context, Document document) {
        document.setBackgroundTile(context, tileName);
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(tileName);
    }
}
