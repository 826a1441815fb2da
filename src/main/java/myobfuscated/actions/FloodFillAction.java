/*
 * Records a flood fill as its settings, the canvas point and the colour. Replay builds a new
 * FloodFillController for the document's canvas size, activates it, applies the settings, fills
 * the selected layer's bitmap and then releases the controller.
 */
package myobfuscated.actions;

import android.content.Context;

import com.renlenex.draw.engine.floodfill.FloodFillController;
import com.renlenex.draw.engine.floodfill.FloodFillSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * A fill of the selected layer from a canvas point, with the settings and colour it used.
 */
public class FloodFillAction extends Action {

    private final FloodFillSettings settings;
    private final float x;
    private final float y;
    private final int color;

    public FloodFillAction(FloodFillSettings settings, float x, float y, int color) {
        this.settings = new FloodFillSettings(settings);
        this.x = x;
        this.y = y;
        this.color = color;
    }

    public FloodFillAction(ObjectInputStream in) throws IOException {
        // The settings come first in the stream, then x, y and colour, matching write, so
        // FloodFillSettings(in) must read exactly what settings.write wrote.
        this(new FloodFillSettings(in), in.readFloat(), in.readFloat(), in.readInt());
    }

    @Override
    public void apply(Context context, Document document) {
        FloodFillController controller = new FloodFillController(context, document.getCanvasSize());
        controller.setActive(true);
        controller.setSettings(settings);
        controller.fill(color, x, y, document.getSelectedLayer().getBitmap(), false);
        // The controller is released after every replayed fill, since a new one is made for each
        // replay.
        controller.release();
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        settings.write(out);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeInt(color);
    }
}
