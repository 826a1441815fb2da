/*
 * Shows the canvas size choices as square grid cells and tracks which one is selected. Types and
 * sizes are parallel arrays whose last slot is the custom cell. Its size is kept in customSize,
 * not in sizes, so lookups by position switch on the last index. Any selection, by tap,
 * setSelectedSize or setCustomSize, rebinds the grid to recolour it and passes the new size to the
 * listener. Tapping the custom cell selects nothing; it only asks for the dialog, whose result
 * comes back through setCustomSize.
 */
package myobfuscated.canvas;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hxt.leyoucaituds.R;
import com.renlenex.draw.util.Size;

/**
 * Grid cells of the preset canvas sizes followed by one custom cell. Tapping a preset selects it;
 * tapping the custom cell asks the listener for the size dialog.
 */
public class CanvasSizeAdapter extends RecyclerView.Adapter<CanvasSizeAdapter.Holder> {

    public interface Listener {
        void onSizeChanged(Size size);

        void onShowSizeDialog();

        void hideSizeDialog();
    }

    public static final String TYPE_CUSTOM = "custom";

    /**
     * Labels shown on the cells, one per position.
     */
    private final String[] types;
    /**
     * The first preset is the display size in pixels when the adapter was built; the last slot
     * stays null.
     */
    private final Size[] sizes;
    private Size customSize;
    /**
     * Index into types and sizes; 0, the display size, until something is selected.
     */
    private int selected;
    /**
     * Cell side in pixels, applied to every cell on bind.
     */
    private float itemSize;
    private Listener listener;

    public CanvasSizeAdapter(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        types = new String[]{"screen", "square", "landscape", "portrait", "hd", TYPE_CUSTOM};
        sizes = new Size[]{new Size(metrics.widthPixels, metrics.heightPixels), new Size(1024, 1024),
                new Size(1600, 1200), new Size(1200, 1600), new Size(1920, 1080), null};
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItemSize(float itemSize) {
        this.itemSize = itemSize;
        notifyDataSetChanged();
    }

    /** Selects the preset of that size, or the custom cell holding it; null keeps the first preset. */
    public void setSelectedSize(Size size) {
        if (size == null) {
            return;
        }
        // Stops before the custom slot, whose null entry never matches. E.g. 1920 by 1080 selects
        // the preset at index 4, while 800 by 600 becomes the custom size.
        for (int i = 0; i < sizes.length - 1; i++) {
            if (size.equals(sizes[i])) {
                select(i);
                return;
            }
        }
        setCustomSize(size);
    }

    public Size getSelectedSize() {
        // Null when the custom cell is selected before any custom size was set.
        return selected == sizes.length - 1 ? customSize : sizes[selected];
    }

    public String getSelectedType() {
        return types[selected];
    }

    public Size getCustomSize() {
        return customSize;
    }

    /** The custom cell takes the size and becomes the selected one. */
    public void setCustomSize(Size size) {
        customSize = size;
        select(sizes.length - 1);
    }

    private void select(int position) {
        selected = position;
        // Rebinds every cell, so the old selection loses its colour.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSizeChanged(getSelectedSize());
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        Size size = position == sizes.length - 1 ? customSize : sizes[position];
        // The custom cell shows only its label until it holds a size; after that it shows the
        // label with "width x height" on a second line.
        holder.text.setText(types[position] + (size == null ? "" : "\n" + size.width + " x " + size.height));
        holder.text.setLayoutParams(new RecyclerView.LayoutParams((int) itemSize, (int) itemSize));
        holder.text.setBackgroundColor(holder.text.getResources().getColor(
                position == selected ? R.color.cell_selected : R.color.cell_normal));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's current position at click time rather than the position
                // passed to this bind.
                int position = holder.getAdapterPosition();
                if (position == sizes.length - 1) {
                    if (listener != null) {
                        listener.onShowSizeDialog();
                    }
                } else {
                    select(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return sizes.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
