/*
 * Records one merge of the selected layer into the one below; it holds no data, so write emits
 * nothing and the stream constructor reads nothing, leaving the stored record empty.
 */
package myobfuscated.actions;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import myobfuscated.document.Document;

/**
 * The selected layer is merged into the one below.
 */
public class MergeLayersAction extends Action {

    public MergeLayersAction() {
    }

    public MergeLayersAction(ObjectInputStream in) throws IOException {
        this();
    }

    @Override
    public void apply(Context context, Document document) {
        document.mergeDown();
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
    }
}
