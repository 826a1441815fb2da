/*
 * Holds one drawing's layer stack and applies edits to it: building it empty, from a picture or
 * from history, and inserting, copying, removing, moving and merging layers, plus visibility,
 * lock, opacity, blend mode and background changes. Every build path calls reset first, which
 * frees the previous layers and background, and sets loaded once the new stack exists. Edits that
 * change the selected index go through selectLayer, so the listener hears of each. Layer pixels
 * live in GPU textures: merging draws through the shared renderer, and a removed layer is released
 * at once.
 */
package myobfuscated.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.engine.state.layer.AssetLayer;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.layerstate.AssetLayerState;
import myobfuscated.layerstate.LayerState;

/**
 * The layer stack of one drawing: bitmap layers (index 0 is the bottom) over a background asset
 * layer, the selected layer and the paint colour. The background is not counted as a layer.
 */
public class Document {

    public interface LayerSelectionListener {
        /**
         * previousIndex is the index selected before, selectedIndex the one selected now.
         */
        void onSelectionChanged(int previousIndex, int selectedIndex);
    }

    private final Context context;
    /**
     * Bottom first; getLayers hands out this same list, so holders of it see edits at once.
     */
    private final List<BitmapLayer> layers = new ArrayList<>();
    private AssetLayer backgroundLayer;
    private Size canvasSize;
    /**
     * Index into layers; not range checked when set, so getSelectedLayer guards its reads.
     */
    private int selectedIndex;
    /**
     * Paint colour, only stored and returned here.
     */
    private int color;
    /**
     * Set by the build and restore paths, cleared by releaseResources.
     */
    private boolean loaded;
    private boolean active;
    private LayerSelectionListener layerSelectionListener;

    public Document(Context context) {
        this.context = context;
    }

    /**
     * One transparent layer over a white background.
     */
    public void createEmpty(Size size) {
        reset(size);
        layers.add(BitmapLayer.ofSize(size));
        loaded = true;
    }

    /**
     * One layer holding the image, centre-cropped to the size. The image file is copied into the
     * folder under the layer's id, where history replay finds it.
     */
    public void createFromImage(Size size, String imagePath, File folder) {
        reset(size);
        // The decoded file is cropped about its centre to exactly the canvas size before it
        // becomes a layer.
        Bitmap image = BitmapUtils.centerCrop(BitmapFactory.decodeFile(imagePath), size.width, size.height);
        BitmapLayer layer = BitmapLayer.ofBitmap(upload(image));
        layers.add(layer);
        // Creates the folder if it is missing, so the copy below can be written.
        folder.mkdirs();
        FileUtils.copyUriToFile(context, Uri.fromFile(new File(imagePath)), new File(folder, layer.getId().toString()));
        loaded = true;
    }

    /**
     * Rebuilds the layers, bottom first, and the background from history states; each layer gets
     * its own copy of the state's pixels, so the states stay as they are.
     */
    public void restore(Size size, List<LayerState> states, AssetLayerState background, int selected) {
        reset(size);
        for (LayerState state : states) {
            // The order of states is kept, so the first state becomes the bottom layer.
            layers.add(BitmapLayer.fromState(state));
        }
        backgroundLayer = AssetLayer.fromState(context, background);
        // Taken as given; an index outside the list makes getSelectedLayer return null.
        selectedIndex = selected;
        loaded = true;
    }

    private void reset(Size size) {
        // Frees the previous stack first, so reset may run on a loaded document without leaving
        // its textures behind.
        releaseResources();
        canvasSize = new Size(size.width, size.height);
        // The background is always rebuilt at the new size; restore then replaces it again from
        // its state.
        backgroundLayer = new AssetLayer(size.width, size.height);
        selectedIndex = 0;
    }

    public Size getCanvasSize() {
        return canvasSize;
    }

    public int getWidth() {
        return canvasSize.width;
    }

    public int getHeight() {
        return canvasSize.height;
    }

    public List<BitmapLayer> getLayers() {
        return layers;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public AssetLayer getBackgroundLayer() {
        return backgroundLayer;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public BitmapLayer getSelectedLayer() {
        // Null when the stack is empty (after releaseResources) or the index is out of range.
        return selectedIndex >= 0 && selectedIndex < layers.size() ? layers.get(selectedIndex) : null;
    }

    public int indexOf(UUID id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) {
                return i;
            }
        }
        // -1 when no layer has that id.
        return -1;
    }

    public void setLayerSelectionListener(LayerSelectionListener listener) {
        this.layerSelectionListener = listener;
    }

    public void selectLayer(int index) {
        // The listener is told even when the index does not change, and the index is not range
        // checked.
        int previous = selectedIndex;
        selectedIndex = index;
        if (layerSelectionListener != null) {
            layerSelectionListener.onSelectionChanged(previous, index);
        }
    }

    /**
     * New layers go above the selected one and become selected.
     */
    private void insertAboveSelected(BitmapLayer layer) {
        // E.g. with three layers and index 1 selected, the new layer goes to index 2, the old
        // index 2 moves to 3, and the selection becomes 2 with previousIndex 1.
        layers.add(selectedIndex + 1, layer);
        selectLayer(selectedIndex + 1);
    }

    public void addEmptyLayer(int color) {
        insertAboveSelected(BitmapLayer.ofDimensionsWithColor(getWidth(), getHeight(), RgbaColor.fromColorInt(color)));
    }

    public void addPhotoLayer(Bitmap photo) {
        insertAboveSelected(BitmapLayer.ofBitmap(upload(photo)));
    }

    /**
     * Canvas textures hold the canvas's bottom row first (canvas y points up), so a picture is
     * flipped before upload. The picture is recycled.
     */
    private static HandleBitmap upload(Bitmap picture) {
        // Flipping makes the bottom image row the texture's first row, matching canvas y up; the
        // flipped copy is freed once uploaded.
        Bitmap flipped = BitmapUtils.flipVertically(picture);
        HandleBitmap bitmap = HandleBitmap.create(flipped);
        flipped.recycle();
        return bitmap;
    }

    public void copySelectedLayer() {
        insertAboveSelected(getSelectedLayer().copy());
    }

    /**
     * The last layer is never removed. The selection keeps its layer, or moves to the one below
     * (the new bottom one for index 0) when the selected layer itself goes.
     */
    public void removeLayer(int index) {
        // A single layer is kept, and bad indexes are ignored without notifying.
        if (layers.size() <= 1 || index < 0 || index >= layers.size()) {
            return;
        }
        layers.remove(index).release();
        // With four layers and index 2 selected: removing 0 selects 1 (the same layer), removing 2
        // selects 1 (the one below), and removing 3 changes nothing.
        if (index < selectedIndex || (index == selectedIndex && index > 0)) {
            selectLayer(selectedIndex - 1);
        } else if (index == selectedIndex) {
            // Removing the selected bottom layer keeps index 0, which is now the next layer up;
            // the listener is still told.
            selectLayer(0);
        }
    }

    public void removeSelectedLayer() {
        removeLayer(selectedIndex);
    }

    /**
     * Moves the layer at from to index to; the selection stays on the same layer. False when
     * nothing moved.
     */
    public boolean moveLayer(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= layers.size() || to >= layers.size()) {
            return false;
        }
        // The selected layer itself is tracked, since its index may shift when others move past
        // it.
        BitmapLayer selected = getSelectedLayer();
        // to is the final index after the removal: moving 0 to 3 in A, B, C, D gives B, C, D, A.
        layers.add(to, layers.remove(from));
        int index = layers.indexOf(selected);
        // With C selected in that example, C moves from 2 to 1 and the listener hears of it; an
        // unchanged index stays quiet.
        if (index != selectedIndex) {
            selectLayer(index);
        }
        return true;
    }

    /**
     * Draws the selected layer, with its opacity and blend mode, onto the layer below, removes it
     * and selects the layer below.
     */
    public void mergeDown() {
        if (selectedIndex <= 0) {
            return;
        }
        BitmapLayer upper = layers.get(selectedIndex);
        BitmapLayer lower = layers.get(selectedIndex - 1);
        if (upper.isVisible()) {
            // The pixels are blended into the lower layer's own texture, and the lower layer keeps
            // its opacity and blend mode, so the result is seen through them. A hidden upper layer
            // is dropped without being drawn.
            GizmoRenderer.getInstance().drawBitmap(upper.getBitmap(), upper.getOpacityRatio(), upper.getBlendMode(), lower.getBitmap());
        }
        layers.remove(selectedIndex).release();
        // selectedIndex still holds the old index here, so the lower layer, now at the old index
        // minus one, becomes selected.
        selectLayer(selectedIndex - 1);
    }

    public void fillSelectedLayer(int color) {
        getSelectedLayer().fill(RgbaColor.fromColorInt(color));
    }

    public void toggleLayerVisibility(int index) {
        layers.get(index).toggleVisible();
    }

    public void toggleLayerLock(int index) {
        layers.get(index).toggleLocked();
    }

    public boolean isLayerVisible(int index) {
        return layers.get(index).isVisible();
    }

    public boolean isLayerLocked(int index) {
        return layers.get(index).isLocked();
    }

    public void setOpacity(float opacity) {
        getSelectedLayer().setOpacity(opacity);
    }

    public void setBlendMode(BlendMode blendMode) {
        getSelectedLayer().setBlendMode(blendMode);
    }

    /**
     * A colour background drops its tile.
     */
    public void setBackgroundColor(int color) {
        backgroundLayer.setColor(color);
        // Clearing the asset name before loadAsset leaves the background as plain colour.
        backgroundLayer.setAssetName(null);
        backgroundLayer.loadAsset(context);
    }

    public void setBackgroundTile(Context context, String tileName) {
        backgroundLayer.setAssetName(tileName);
        // Loads with the given context, not the one the document was made with.
        backgroundLayer.setDeferred(false);
        backgroundLayer.loadAsset(context);
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundLayer.setVisible(visible);
    }

    public LayerInfo getLayerInfo(int index) {
        BitmapLayer layer = layers.get(index);
        // The info's position is the layer's current index.
        return new LayerInfo(layer.getId(), index, layer.getBlendMode(), layer.getOpacity(), layer.isVisible(),
                layer.getWidth(), layer.getHeight(), layer.isLocked());
    }

    public List<LayerInfo> getLayerInfos() {
        List<LayerInfo> infos = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            infos.add(getLayerInfo(i));
        }
        return infos;
    }

    /**
     * The background sits at position -1, below every layer.
     */
    public BackgroundLayerInfo getBackgroundLayerInfo() {
        AssetLayer bg = backgroundLayer;
        // The last flag is true when no tile is named (null or empty), i.e. a colour background.
        return new BackgroundLayerInfo(bg.getId(), -1, bg.getBlendMode(), bg.getOpacity(), bg.isVisible(),
                bg.getWidth(), bg.getHeight(), bg.getColor(), bg.getAssetName(), bg.getAssetName() == null || bg.getAssetName().isEmpty());
    }

    /**
     * Scales the layer's pixels into the given bitmap.
     */
    public void drawThumbnail(int index, Bitmap thumbnail) {
        Bitmap pixels = HandleBitmap.toBitmap(layers.get(index).getBitmap());
        // Cleared first, since transparent pixels in the layer would let the old thumbnail show
        // through.
        thumbnail.eraseColor(Color.TRANSPARENT);
        // A null source rectangle takes the whole layer, stretched to the thumbnail's full size
        // without keeping its aspect ratio.
        new Canvas(thumbnail).drawBitmap(pixels, null, new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), null);
        // The temporary copy is freed right away; the thumbnail stays the caller's.
        pixels.recycle();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Frees and drops every layer; the document must be loaded again before use. The canvas size
     * stays.
     */
    public void releaseResources() {
        for (BitmapLayer layer : layers) {
            layer.release();
        }
        layers.clear();
        if (backgroundLayer != null) {
            // Null on the first reset, before any background exists; after this the old background
            // is released but still referenced until reset replaces it.
            backgroundLayer.release();
        }
        // The stack is now empty, so getSelectedLayer returns null and calls by index fail until a
        // build or restore.
        loaded = false;
    }
}
