/*
 * Drives the canvas-size picker activity through Robolectric and checks what it hands back when it
 * finishes. Each test taps grid cells or the done and back buttons, then reads the finishing flag,
 * the result code and the result intent's "selectedSize" parcelable and "selectedType" string. The
 * custom path goes through a dialog fragment looked up by the tag "choose_size", whose text fields
 * are gathered by walking the dialog's view tree.
 */
package com.telnevia.artboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hxt.leyoucaituds.R;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import myobfuscated.dialog.CustomSizeDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectCanvasSizeActivityTest {

    /**
     * JUnit makes a new instance per test method, so every test gets its own activity, already
     * taken through create, start and resume by setup().
     */
    private SelectCanvasSizeActivity activity = Robolectric.buildActivity(SelectCanvasSizeActivity.class).setup().get();

    private void clickCell(int position) {
        RecyclerView grid = activity.findViewById(R.id.canvas_size_grid);
        // Without a measure and layout pass the grid binds no view holders and
        // findViewHolderForAdapterPosition returns null, so the clicked position must fit in this
        // 1080 by 1920 area.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs work the click posted to the main looper, such as showing a dialog, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presetAndDoneReturnTheSizeAndType() {
        clickCell(1);
        activity.findViewById(R.id.btn_done).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new Size(1024, 1024), shadowOf(activity).getResultIntent().getParcelableExtra("selectedSize"));
        assertEquals("square", shadowOf(activity).getResultIntent().getStringExtra("selectedType"));
    }

    @Test
    public void backCancels() {
        activity.findViewById(R.id.btn_back).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void customSizeDialogRefusesAnEmptyFieldAndAcceptsAValidSize() {
        // Cell 5 opens the custom-size dialog instead of choosing a preset.
        clickCell(5);
        CustomSizeDialog dialog = (CustomSizeDialog) activity.getSupportFragmentManager().findFragmentByTag("choose_size");
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        List<EditText> fields = new ArrayList<>();
        // Fields come back in view-tree order; the first gives the first Size value and the second
        // the other, as the final 800 by 600 check shows.
        collect(alert.getWindow().getDecorView(), fields);

        fields.get(0).setText("800");
        fields.get(1).setText("");
        // With one field empty, the positive button keeps the dialog open and puts an error on
        // that field instead of choosing a size.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fields.get(1).getError());
        assertTrue(alert.isShowing());

        fields.get(1).setText("600");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());

        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(new Size(800, 600), shadowOf(activity).getResultIntent().getParcelableExtra("selectedSize"));
        assertEquals("custom", shadowOf(activity).getResultIntent().getStringExtra("selectedType"));
    }

    /**
     * Depth-first walk that appends every EditText in child-index order and skips other leaf
     * views.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
