/*
 * Records a project started from an image by writing the requested size and the image path. Replay
 * rebuilds a blank document at the limited size, then decodes the image and sets it as the bitmap
 * of layer 0.
 */
package myobfuscated.actions;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.DeviceUtils;
import com.renlenex.draw.util.Size;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.document.Document;

/**
 * A new project whose one layer holds an image, centre-cropped to the canvas. The image was
 * copied into the project's images folder at path.
 */
public class CreateProjectFromImageAction extends Action {

    private final int width;
    private final int height;
    private final String path;

    public CreateProjectFromImageAction(int width, int height, String path) {
        this.width = width;
        this.height = height;
        this.path = path;
    }

    public CreateProjectFromImageAction(ObjectInputStream in) throws IOException {
        // Arguments are read left to right, matching write: width, height, then path.
        this(in.readInt(), in.readInt(), in.readUTF());
    }

    @Override
    public void apply(Context context, Document document) {
        // The crop uses this limited size rather than the recorded one, so the image always
        // matches the canvas that createEmpty made.
        Size size = DeviceUtils.limitTextureSize(new Size(width, height));
        document.createEmpty(size);
        // Flipped like Document's images: texture row 0 is the bottom of the picture.
        document.getLayers().get(0).setBitmap(HandleBitmap.create(BitmapUtils.flipVertically(
                BitmapUtils.centerCrop(BitmapFactory.decodeFile(path), size.width, size.height))));
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(width);
        out.writeInt(height);
        out.writeUTF(path);
    }
}
