/*
 * Records images stamped onto the selected layer as two parallel lists, file paths and transforms,
 * which must keep the same length and order. Replay reloads each file, gives each image its
 * recorded transform, draws them all onto the selected layer's bitmap in one GizmoRenderer call
 * and releases them. The stream holds a count, then a path and five floats for each image.
 */
package myobfuscated.actions;

import android.content.Context;

import com.renlenex.draw.engine.canvasobjects.CanvasItem;
import com.renlenex.draw.engine.canvasobjects.ImageItem;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

/**
 * Images placed on the selected layer: each image file (in the project's images folder) with the
 * transform it was placed with.
 */
public class ImageEditingAction extends Action {

    private final List<File> files;
    private final List<ItemTransform> transforms = new ArrayList<>();

    /**
     * The transforms are copied, since the editor keeps changing its own.
     */
    public ImageEditingAction(List<File> files, List<ItemTransform> transforms) {
        // The file list is kept as passed, while each transform is rebuilt from its five values.
        this.files = files;
        for (ItemTransform t : transforms) {
            this.transforms.add(new ItemTransform(t.getTranslateX(), t.getTranslateY(), t.getScaleX(), t.getScaleY(), t.getRotation()));
        }
    }

    public ImageEditingAction(ObjectInputStream in) throws IOException {
        // Starts from two empty lists, which the loop below fills in pairs from the stream.
        this(new ArrayList<File>(), new ArrayList<ItemTransform>());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            files.add(new File(in.readUTF()));
            // The five floats come in write's order: translate x, translate y, scale x, scale y,
            // rotation.
            transforms.add(new ItemTransform(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
        }
    }

    @Override
    public void apply(Context context, Document document) {
        List<CanvasItem> items = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            // An image that throws while loading, or that comes back null, is left out, and the
            // images that did load are still drawn.
            try {
                ImageItem item = ImageItem.loadFromFile(files.get(i).getPath());
                if (item != null) {
                    // The index i still points at the matching transform, because skipping an
                    // image only shortens items and never shifts the two source lists.
                    item.getTransform().copyFrom(transforms.get(i));
                    items.add(item);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        GizmoRenderer.getInstance().drawItems(items, document.getSelectedLayer().getBitmap());
        // Items are released only after the single draw call has used all of them.
        for (CanvasItem item : items) {
            item.release();
        }
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(files.size());
        for (int i = 0; i < files.size(); i++) {
            ItemTransform t = transforms.get(i);
            out.writeUTF(files.get(i).getPath());
            out.writeFloat(t.getTranslateX());
            out.writeFloat(t.getTranslateY());
            out.writeFloat(t.getScaleX());
            out.writeFloat(t.getScaleY());
            out.writeFloat(t.getRotation());
        }
    }
}
