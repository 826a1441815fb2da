/*
 * Records a duplication of whichever layer is selected at replay; it keeps no fields, so write
 * outputs nothing after the class name and the stream constructor reads nothing.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The selected layer is copied above itself.
 */
public class CopyLayerAction extends Action {

    public CopyLayerAction() {
    }

    public CopyLayerAction(ObjectInputStream in) throws IOException {
        this();
    }

    @Override
    public void apply(Context context, Document document) {
        document.copySelectedLayer();
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
    }
}
