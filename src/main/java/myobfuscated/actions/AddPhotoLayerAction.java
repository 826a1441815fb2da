/*
 * Records a photo layer by its file path, and on replay the file is decoded again and
 * centre-cropped to the document's current width and height before the document adds it.
 */
package myobfuscated.actions;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.renlenex.draw.util.BitmapUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A photo layer; the photo was copied into the project's images folder at path.
 */
public class AddPhotoLayerAction extends Action {

    private final String path;

    public AddPhotoLayerAction(String path) {
        this.path = path;
    }

    public AddPhotoLayerAction(ObjectInputStream in) throws IOException {
        this(in.readUTF());
    }

    @Override
    public void apply(Context context, Document document) {
        // The photo is read from path each time the step is replayed, so the file must still exist
        // where it was recorded.
        document.addPhotoLayer(BitmapUtils.centerCrop(BitmapFactory.decodeFile(path), document.getWidth(), document.getHeight()));
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(path);
    }
}
