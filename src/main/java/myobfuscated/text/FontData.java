package myobfuscated.text;

import java.io.Serializable;

/**
 * What the text brush writes: the text, repeated along the stroke, in a font and size.
 */
public class FontData implements Serializable {

    public String text;
    /** Asset path of a font file; null uses the system's default font. */
    public String font;
    /** Text size in canvas pixels. */
    public float size;
    /** Gap between letters in canvas pixels. */
    public float spacing;

    public FontData(String text, String font, float size, float spacing) {
        this.text = text;
        this.font = font;
        this.size = size;
        this.spacing = spacing;
    }
}
