/*
 * Records glyphs placed along a text stroke and replays them by drawing through DtTextBrush into
 * the selected layer's bitmap. The stream form is the FontData text, font name, size and spacing,
 * then the colour, the blend mode name and a length-prefixed float array; readFloats is shared
 * with TransformLayerAction for that array.
 */
package myobfuscated.actions;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;
import myobfuscated.text.DtTextBrush;
import myobfuscated.text.FontData;

/**
 * Letters written along one text stroke: canvas x, y and angle of each, in a font and colour.
 */
public class TextAction extends Action {

    private final FontData fontData;
    private final int color;
    private final BlendMode blendMode;
    private final float[] glyphPoints;

    public TextAction(FontData fontData, int color, BlendMode blendMode, float[] glyphPoints) {
        this.fontData = fontData;
        this.color = color;
        this.blendMode = blendMode;
        this.glyphPoints = glyphPoints;
    }

    public TextAction(ObjectInputStream in) throws IOException {
        // Java evaluates these arguments left to right, so the reads happen in exactly the order
        // write puts the values out.
        this(new FontData(in.readUTF(), readNullable(in), in.readFloat(), in.readFloat()), in.readInt(),
                BlendMode.getBlendModeByName(in.readUTF()), readFloats(in));
    }

    public FontData getFontData() {
        return fontData;
    }

    @Override
    public void apply(Context context, Document document) {
        DtTextBrush.drawGlyphs(context, fontData, color, blendMode, glyphPoints, document.getSelectedLayer().getBitmap());
    }

    @Override
    public boolean isLayerAction() {
        return true;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(fontData.text);
        // A null font (the system font) is written as an empty name.
        out.writeUTF(fontData.font == null ? "" : fontData.font);
        out.writeFloat(fontData.size);
        out.writeFloat(fontData.spacing);
        out.writeInt(color);
        out.writeUTF(blendMode.name());
        out.writeInt(glyphPoints.length);
        for (float value : glyphPoints) {
            out.writeFloat(value);
        }
    }

    /**
     * Turns an empty name back into null, the counterpart of write's case for a missing font.
     */
    private static String readNullable(ObjectInputStream in) throws IOException {
        String value = in.readUTF();
        return value.isEmpty() ? null : value;
    }

    /**
     * Reads an int length and then that many floats; a length of 0 gives an empty array.
     */
    static float[] readFloats(ObjectInputStream in) throws IOException {
        float[] values = new float[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }
}
