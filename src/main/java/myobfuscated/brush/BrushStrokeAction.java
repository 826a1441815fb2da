/*
 * Records a finished brush stroke and replays it by stamping each recorded point into the selected
 * layer's bitmap with a freshly made tip. The stream form is the BrushData object through Java
 * serialization, the colour, the zoom and a length-prefixed float array of x, y, pressure triples;
 * the zoom is stored and returned but not used when drawing.
 */
package myobfuscated.brush;

import android.content.Context;

import com.renlenex.draw.util.math.MatrixStack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.actions.Action;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.document.Document;

/**
 * One brush stroke: the brush, its colour, the camera zoom it was painted at and every stamp
 * (canvas x, y, pressure; mirror copies included). Replaying stamps them again.
 */
public class BrushStrokeAction extends Action {

    private final BrushData brush;
    private final int color;
    private final float zoom;
    private final float[] points;

    public BrushStrokeAction(BrushData brush, int color, float zoom, float[] points) {
        this.brush = brush;
        this.color = color;
        this.zoom = zoom;
        this.points = points;
    }

    public BrushStrokeAction(ObjectInputStream in) throws IOException {
        try {
            // readObject can throw ClassNotFoundException, which is wrapped so the constructor
            // only declares IOException.
            brush = (BrushData) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        color = in.readInt();
        zoom = in.readFloat();
        points = new float[in.readInt()];
        for (int i = 0; i < points.length; i++) {
            points[i] = in.readFloat();
        }
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeObject(brush);
        out.writeInt(color);
        out.writeFloat(zoom);
        out.writeInt(points.length);
        for (float value : points) {
            out.writeFloat(value);
        }
    }

    @Override
    public void apply(Context context, Document document) {
        draw(context, document.getSelectedLayer().getBitmap());
    }

    /**
     * Stamps the stroke into target.
     */
    public void draw(Context context, HandleBitmap target) {
        // The tip is tinted with the recorded colour, so replay does not depend on the current
        // colour, and it is released when the stroke is done.
        HandleBitmap tip = BrushTool.createTip(context, brush, color);
        MatrixStack transform = new MatrixStack();
        // Steps by three; i + 2 < length skips a trailing incomplete triple, e.g. a length of 7
        // stamps two points.
        for (int i = 0; i + 2 < points.length; i += 3) {
            BrushTool.stamp(tip, brush, points[i], points[i + 1], points[i + 2], target, transform);
        }
        tip.release();
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }

    public BrushData getBrush() {
        return brush;
    }

    public int getColor() {
        return color;
    }

    public float getZoom() {
        return zoom;
    }
}
