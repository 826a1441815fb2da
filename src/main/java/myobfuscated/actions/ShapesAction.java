/*
 * Records shapes drawn onto the selected layer, together with the canvas rectangle they cover, and
 * replays them by rasterising through ShapeTool into that layer's bitmap. The stream form is the
 * four bounds floats (left, top, right, bottom), a shape count, then each shape as written by
 * Shape.writeTo and read back by the Shape stream constructor.
 */
package myobfuscated.actions;

import android.content.Context;
import android.graphics.RectF;

import com.renlenex.draw.engine.shape.Shape;
import com.renlenex.draw.engine.shape.ShapeTool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import myobfuscated.document.Document;

/**
 * Shapes committed onto the selected layer; each shape carries its geometry and colour. bounds is
 * the canvas area they cover.
 */
public class ShapesAction extends Action {

    private final List<Shape> shapes = new ArrayList<>();
    private final RectF bounds;

    /**
     * The shapes are copied, since the shape tool goes on editing its own.
     */
    public ShapesAction(List<Shape> shapes, RectF bounds) {
        for (Shape shape : shapes) {
            this.shapes.add(new Shape(shape));
        }
        this.bounds = new RectF(bounds);
    }

    public ShapesAction(ObjectInputStream in) throws IOException {
        // Delegates with an empty list so the copying constructor copies nothing, then reads the
        // count and shapes after the bounds, the same order write uses.
        this(new ArrayList<Shape>(), new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            shapes.add(new Shape(in));
        }
    }

    @Override
    public void apply(Context context, Document document) {
        ShapeTool.drawShapes(context, shapes, document.getSelectedLayer().getBitmap());
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeFloat(bounds.left);
        out.writeFloat(bounds.top);
        out.writeFloat(bounds.right);
        out.writeFloat(bounds.bottom);
        out.writeInt(shapes.size());
        for (Shape shape : shapes) {
            shape.writeTo(out);
        }
    }
}
