/*
 * Holds one named float and serializes it as a UTF string followed by a float; copies made through
 * the copy constructor are tied to a ParamListener owner.
 */
package myobfuscated.params;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * One named value of a shape (e.g. a corner radius or a stroke width), owned by a ParamListener.
 */
public class ShapeParam {

    public interface ParamListener {
        void onParamAdded(ShapeParam param);

        void onParamRemoved(ShapeParam param);
    }

    public final String name;
    private float value;
    /**
     * Set only by the copy constructor; params made from a name and value or read from a stream
     * leave it null.
     */
    private ParamListener owner;

    public ShapeParam(String name, float value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Copies name and value; the copy belongs to the given owner.
     */
    public ShapeParam(ShapeParam src, ParamListener owner) {
        this(src.name, src.value);
        this.owner = owner;
    }

    /**
     * Reads what writeTo wrote; the result has no owner.
     */
    public ShapeParam(ObjectInputStream in) throws IOException {
        // Reads name then value, the same order writeTo writes them; changing one side breaks
        // files written by the other.
        this(in.readUTF(), in.readFloat());
    }

    public void writeTo(ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeFloat(value);
    }

    public float getValue() {
        return value;
    }
}
