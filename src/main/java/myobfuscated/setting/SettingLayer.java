/*
 * Holds a named float with the range it lives in, serializes all four as a UTF string and three
 * floats, and rescales the value into any other range.
 */
package myobfuscated.setting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * One named setting with a value inside its own range [min, max], e.g. "tolerance" 0..100 or a
 * "scale" percentage.
 */
public class SettingLayer {

    public interface Listener {
        void onLayerAdded(SettingLayer layer);

        void onLayerRemoved(SettingLayer layer);
    }

    public final String name;
    private float value;
    private final float min;
    private final float max;
    /**
     * Set only by the copy constructor; other constructors leave it null.
     */
    private Listener listener;

    public SettingLayer(String name, float value, float min, float max) {
        this.name = name;
        this.value = value;
        this.min = min;
        this.max = max;
    }

    /**
     * Copies name, value and range; the copy reports to the given listener.
     */
    public SettingLayer(SettingLayer src, Listener listener) {
        this(src.name, src.value, src.min, src.max);
        this.listener = listener;
    }

    /**
     * Reads what write wrote; the result has no listener.
     */
    public SettingLayer(ObjectInputStream in) throws IOException {
        // Fields are read in write's order: name, value, min, max.
        this(in.readUTF(), in.readFloat(), in.readFloat(), in.readFloat());
    }

    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeFloat(value);
        out.writeFloat(min);
        out.writeFloat(max);
    }

    public float getValue() {
        return value;
    }

    /**
     * The value moved from this layer's range to [min, max]. Example: 50 in 0..100 gives 0.5 for
     * 0..1.
     */
    public float getValue(float min, float max) {
        // No clamping: 25 in 0..50 gives 50 for 0..100, and 60 in 0..50 gives 120.
        return min + (value - this.min) / (this.max - this.min) * (max - min);
    }
}
