/*
 * Records the start of a blank project by its requested width and height; the raw size is what
 * gets written, and the texture limit is applied on each replay.
 */
package myobfuscated.actions;

import android.content.Context;

import com.renlenex.draw.util.DeviceUtils;
import com.renlenex.draw.util.Size;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A new empty project of the requested size; replay limits it as the engine does.
 */
public class CreateProjectAction extends Action {

    private final int width;
    private final int height;

    public CreateProjectAction(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public CreateProjectAction(ObjectInputStream in) throws IOException {
        this(in.readInt(), in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        // Because the limit is applied at replay and not at recording, the same file can give a
        // smaller canvas on a device with a lower texture limit.
        document.createEmpty(DeviceUtils.limitTextureSize(new Size(width, height)));
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeInt(width);
        out.writeInt(height);
    }
}
