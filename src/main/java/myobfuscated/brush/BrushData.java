/*
 * Holds a brush's settings as public mutable fields; it is Serializable so BrushStrokeAction can
 * store it with writeObject and read it with readObject, which means changing the fields changes
 * the stored stroke format.
 */
package myobfuscated.brush;

import com.renlenex.draw.engine.BlendMode;

import java.io.Serializable;

/**
 * What a brush is: the tip texture and how it is stamped along a stroke. Sizes are canvas pixels.
 */
public class BrushData implements Serializable {

    /** The brush kind, as the brush list numbers it (reported with replayed strokes). */
    public int type;
    /** Asset path of the tip's alpha shape; null gives a round tip. */
    public String texture;
    /** Tip diameter at full pressure. */
    public float size;
    /** Distance between stamps as a fraction of the size, e.g. 0.1 gives 10 stamps a diameter. */
    public float spacing;
    /** Opacity of one stamp, 0..1. */
    public float opacity;
    /** NORMAL paints, ERASE erases. */
    public BlendMode blendMode;

    /**
     * Takes the values as given; no range is checked, so e.g. an opacity outside 0..1 is kept.
     */
    public BrushData(int type, String texture, float size, float spacing, float opacity, BlendMode blendMode) {
        this.type = type;
        this.texture = texture;
        this.size = size;
        this.spacing = spacing;
        this.opacity = opacity;
        this.blendMode = blendMode;
    }
}
