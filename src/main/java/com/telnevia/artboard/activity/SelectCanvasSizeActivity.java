/*
 * Lets the user choose a canvas size from a three-column grid or enter a custom one, and returns
 * the choice to the caller. The incoming selectedSize extra preselects an item in the adapter.
 * Listener callbacks open the custom-size dialog and pass an entered width and height into the
 * adapter as its custom size. Done returns the adapter's selected size and type with RESULT_OK,
 * while back cancels.
 */
package com.telnevia.artboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hxt.leyoucaituds.R;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.AnalyticsTracker;
import com.renlenex.draw.util.Size;

import myobfuscated.canvas.CanvasSizeAdapter;
import myobfuscated.dialog.CustomSizeDialog;
import myobfuscated.drawable.PatternDrawable;
import myobfuscated.screen.ScreenUtils;

/**
 * This activity is used to select canvas size
 */
public class SelectCanvasSizeActivity extends AppCompatActivity implements CanvasSizeAdapter.Listener,
                                                                            CustomSizeDialog.Listener {
    private CanvasSizeAdapter sizeAdapter;
    /**
     * Set in onStart, either to the dialog fragment already tagged choose_size or to a new one.
     */
    private CustomSizeDialog sizeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_canvas_size);
        ScreenUtils.applyOrientation(this);
        getWindow().setBackgroundDrawable(new PatternDrawable(this, R.drawable.zigzag_size));

        Size selectedSize = getIntent().getParcelableExtra("selectedSize");

        sizeAdapter = new CanvasSizeAdapter(this);
        sizeAdapter.setListener(this);
        sizeAdapter.setSelectedSize(selectedSize);
        // Each cell gets a third of the screen width to fill the three-column grid; on a
        // 1080-pixel-wide screen that is 360.0.
        sizeAdapter.setItemSize(getResources().getDisplayMetrics().widthPixels / 3.0f);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, an item that changes, such as a new selection, is redrawn
        // without the default cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);

        RecyclerView gridView = (RecyclerView)findViewById(R.id.canvas_size_grid);
        gridView.setLayoutManager(new GridLayoutManager(this, 3));
        gridView.setAdapter(sizeAdapter);
        gridView.setItemAnimator(itemAnimator);

        findViewById(R.id.btn_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.track(SelectCanvasSizeActivity.this,
                                new AnalyticEventGenerator.ProjectGalleryOpenEvent("canvas_size_chooser"));
                        // Passing a null size makes finishWithResult cancel.
                        finishWithResult(null, null);
                    }
                });

        findViewById(R.id.btn_done)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(sizeAdapter.getSelectedSize(), sizeAdapter.getSelectedType());
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After recreation the fragment manager may still hold the shown dialog under the
        // choose_size tag. Reusing it and resetting its listener makes that dialog call back into
        // this activity.
        sizeDialog = (CustomSizeDialog)getSupportFragmentManager()
                                            .findFragmentByTag("choose_size");
        if (sizeDialog == null) {
            sizeDialog = new CustomSizeDialog();
        }

        sizeDialog.setListener(this);
        sizeDialog.setSize(sizeAdapter.getCustomSize());
    }

    @Override
    public void onSizeChanged(Size size) {
        // invalidateOptionsMenu asks for the menu to be rebuilt after the size changes.
        invalidateOptionsMenu();
    }


    @Override
    public void onShowSizeDialog() {
        showSizeDialog();
    }


    private void finishWithResult(Size selectedSize, String selectedType) {
        // A null size, from back or from an adapter with no selection, ends with RESULT_CANCELED
        // and no data. Otherwise the type is returned beside the size even if it is null.
        if (selectedSize != null) {
            Intent result = new Intent();
            result.putExtra("selectedSize", selectedSize);
            result.putExtra("selectedType", selectedType);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void showSizeDialog() {
        // The isAdded check stops a second show while the dialog is attached. Before showing, the
        // dialog gets the adapter's current custom size.
        if (!sizeDialog.isAdded()) {
            sizeDialog.setSize(sizeAdapter.getCustomSize());
            sizeDialog.show(getSupportFragmentManager(), "choose_size");
        }
    }

    @Override
    public void hideSizeDialog() {
        sizeDialog.dismiss();
    }


    @Override
    public void onCustomSizeEntered(int width, int height) {
        Size customSize = new Size(width, height);

        if (sizeAdapter != null) {
            sizeAdapter.setCustomSize(customSize);
        }

        sizeDialog.dismiss();
    }
}
