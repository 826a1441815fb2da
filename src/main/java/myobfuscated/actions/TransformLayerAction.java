/*
 * Records a canvas-space matrix applied to the selected layer and replays it by redrawing the
 * layer's pixels through that matrix. The matrix is stored as a length-prefixed list of its nine
 * values, read back by the shared TextAction.readFloats.
 */
package myobfuscated.actions;

import android.content.Context;
import android.graphics.Matrix;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.util.math.MatrixStack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.bitmap.HandleBitmapUtils;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

/**
 * The selected layer moved, turned, scaled or flipped by a canvas-space matrix.
 */
public class TransformLayerAction extends Action {

    private final Matrix transform;

    public TransformLayerAction(Matrix transform) {
        this.transform = transform;
    }

    public TransformLayerAction(ObjectInputStream in) throws IOException {
        this(readMatrix(in));
    }

    private static Matrix readMatrix(ObjectInputStream in) throws IOException {
        float[] values = TextAction.readFloats(in);
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    @Override
    public void apply(Context context, Document document) {
        BitmapLayer layer = document.getSelectedLayer();
        // A copy is needed because the layer is both source and target: the original pixels are
        // set aside, the layer is cleared to transparent, then the copy is drawn back through the
        // matrix, so areas the moved picture no longer covers end up empty.
        HandleBitmap original = layer.getBitmap().copy();
        HandleBitmapUtils.clear(layer.getBitmap(), RgbaColor.TRANSPARENT);
        MatrixStack drawTransform = new MatrixStack();
        drawTransform.peek().set(transform);
        GizmoRenderer.getInstance().draw(original, 1f, BlendMode.NONE, drawTransform, layer.getBitmap(), 0f, 0f, original.width, original.height);
        // The temporary copy is a GL texture of its own and is freed here once drawn.
        original.release();
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        float[] values = new float[9];
        transform.getValues(values);
        out.writeInt(values.length);
        for (float value : values) {
            out.writeFloat(value);
        }
    }
}
