/*
 * Base of the replayable steps in the actions file. writeTo prefixes each step with its class
 * name, and read uses that name to find the class and call its stream constructor. That
 * constructor must consume exactly the fields write produced, or every later step in the stream is
 * misread.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * One recorded step of a drawing. It keeps what its constructor got, writes it to the actions
 * file and replays it onto a document. Each subclass has a public constructor taking an
 * ObjectInputStream that reads back, in order, what write wrote.
 */
public abstract class Action {

    /**
     * Does the step again on the document; runs on the GL thread.
     */
    public abstract void apply(Context context, Document document);

    public abstract void write(ObjectOutputStream out) throws IOException;

    /**
     * True when the step changes only the pixels of the selected layer.
     */
    public boolean isLayerAction() {
        return false;
    }

    /**
     * The class name first, so read knows which constructor takes the fields.
     */
    public final void writeTo(ObjectOutputStream out) throws IOException {
        // Because the full class name is stored, renaming or moving a subclass stops files written
        // earlier from being read.
        out.writeUTF(getClass().getName());
        write(out);
    }

    public static Action read(ObjectInputStream in) throws IOException {
        try {
            // Any reflection failure, including a missing class, a missing constructor or a
            // constructor that throws, is rethrown as an IOException that keeps the cause.
            return (Action) Class.forName(in.readUTF()).getConstructor(ObjectInputStream.class).newInstance(in);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
