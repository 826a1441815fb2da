/*
 * Dialog fragment with two number fields, side by side, for width and height. setSize may arrive
 * before or after the dialog is built: it is stored, and fill copies it into the fields once they
 * exist. The OK handler is set in onStart, after the dialog has created its buttons, and hands
 * only two positive numbers to the listener. Closing the dialog is then the listener's job.
 */
package myobfuscated.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hxt.leyoucaituds.R;
import com.renlenex.draw.util.Size;

/**
 * Asks for a canvas width and height. OK hands a valid size to the listener, which dismisses the
 * dialog; an empty, zero or non-number field is marked with a message and the dialog stays.
 */
public class CustomSizeDialog extends DialogFragment {

    public interface Listener {
        void onCustomSizeEntered(int width, int height);
    }

    private Listener listener;
    /**
     * Size shown in the fields; null leaves them empty.
     */
    private Size size;
    private EditText widthField;
    private EditText heightField;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSize(Size size) {
        this.size = size;
        // The fields exist only after onCreateDialog, which fills them itself.
        if (widthField != null) {
            fill();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        widthField = field(R.string.width);
        heightField = field(R.string.height);
        fill();
        LinearLayout fields = new LinearLayout(getActivity());
        // Zero width with weight 1 gives each field half the row.
        fields.addView(widthField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        fields.addView(heightField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.custom_size)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the default click so that a refused size leaves the dialog open.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields are parsed before the test, so each bad field gets its own
                        // mark.
                        int width = parse(widthField);
                        int height = parse(heightField);
                        // Without a listener a valid size does nothing and the dialog stays open.
                        if (width > 0 && height > 0 && listener != null) {
                            listener.onCustomSizeEntered(width, height);
                        }
                    }
                });
    }

    private EditText field(int hint) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        return field;
    }

    private void fill() {
        widthField.setText(size == null ? "" : String.valueOf(size.width));
        heightField.setText(size == null ? "" : String.valueOf(size.height));
    }

    /** The field's positive number, or 0 after marking the field with the error message. */
    private int parse(EditText field) {
        try {
            // Surrounding spaces are trimmed first; an empty field, letters or a number past the
            // int range all throw and reach the error below.
            int value = Integer.parseInt(field.getText().toString().trim());
            // "0" parses but is refused like a non-number.
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        field.setError(getString(R.string.error_invalid_size));
        return 0;
    }
}
