/*
 * Engine for image items laid over the drawing. It keeps the items in a list whose order is the
 * draw order, lets the user edit one item at a time through an ItemGizmo, and bakes the items into
 * layers. Touches arrive through the gesture detector: a down on an item starts a pending press, a
 * quick release opens the gizmo on it, and a drag past the slop hands the gesture to the gizmo.
 * Adding an item copies its image into a folder, and removing one deletes the file from the
 * project's images folder. A listener hears of changes, additions and removals.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.canvasobjects.gizmo.GizmoFlags;
import com.renlenex.draw.engine.canvasobjects.gizmo.ItemGizmo;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.Vector2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.gl.GlApi;

public class CanvasObjectsEngine
    extends BaseEngine
{
    /**
     * Draw order: index 0 is drawn first, and the last element is on top and wins hit tests.
     */
    private ArrayList<CanvasItem> items;
    private ItemGizmo gizmo;
    private PointF touchPoint;
    private Vector2 touchPosition;
    /**
     * The longest down-to-up time, in milliseconds, for a release to count as a tap. It is
     * compared against the event time minus the down time.
     */
    private long longPressTimeout;
    private float touchSlop;
    /**
     * A copy obtained on a down over an item. It is recycled when the press ends by release, drag
     * or second finger, and must not be used after that.
     */
    private MotionEvent downEvent;
    /**
     * The latest result of the gizmo's handleTouch. It is null after the gizmo is found hidden.
     */
    private GizmoFlags gizmoResult;
    /**
     * Non-null means a down landed on this item and it is not yet decided whether the touch is a
     * tap or a drag.
     */
    private CanvasItem pressedItem;
    private Listener listener;
    private Project project;
    private final GestureDetector gestureDetector;
    
    public CanvasObjectsEngine(final Document document, final DrawingView view, final Camera camera, final Project project) {
        super(document, view, camera);
        this.gestureDetector = new GestureDetector() {
            @Override
            public void onTouchEvent(final MotionEvent event) {
                final float x = event.getX();
                final float y = event.getY();
                // While a press is pending, only up, move and second-finger down are handled.
                // Other actions pass with no effect until one of these ends the press.
                if (CanvasObjectsEngine.this.pressedItem != null) {
                    switch (event.getActionMasked()) {
                        // A release within longPressTimeout counts as a tap and opens a
                        // gizmo on the item. Any release ends the press and frees the copied down
                        // event.
                        case MotionEvent.ACTION_UP: {
                            if (event.getEventTime() - event.getDownTime() <= CanvasObjectsEngine.this.longPressTimeout) {
                                CanvasObjectsEngine.this.updateGizmo(CanvasObjectsEngine.this.pressedItem);
                                CanvasObjectsEngine.this.bringToFront(CanvasObjectsEngine.this.pressedItem);
                                CanvasObjectsEngine.this.gizmoResult = CanvasObjectsEngine.this.gizmo.handleTouch(event, CanvasObjectsEngine.this.camera, false);
                            }
                            this.state = GestureDetectorState.DEFAULT;
                            CanvasObjectsEngine.this.pressedItem = null;
                            CanvasObjectsEngine.this.downEvent.recycle();
                            break;
                        }
                        // Once the finger has moved touchSlop from the down point,
                        // the saved down event is replayed first so the gizmo has a start point.
                        case MotionEvent.ACTION_MOVE: {
                            // Example: with a 30 px slop, a move from the down point (100,100) to
                            // (118,124) is exactly 30 px away and starts the drag.
                            if (Geom.distance(x, y, CanvasObjectsEngine.this.downEvent.getX(), CanvasObjectsEngine.this.downEvent.getY()) >= CanvasObjectsEngine.this.touchSlop) {
                                this.state = GestureDetectorState.HANDLING;
                                CanvasObjectsEngine.this.updateGizmo(CanvasObjectsEngine.this.pressedItem);
                                CanvasObjectsEngine.this.bringToFront(CanvasObjectsEngine.this.pressedItem);
                                CanvasObjectsEngine.this.gizmo.handleTouch(CanvasObjectsEngine.this.downEvent, CanvasObjectsEngine.this.camera, true);
                                CanvasObjectsEngine.this.gizmoResult = CanvasObjectsEngine.this.gizmo.handleTouch(event, CanvasObjectsEngine.this.camera, false);
                                // Clearing the press sends later moves of this gesture straight to
                                // the gizmo branch below.
                                CanvasObjectsEngine.this.pressedItem = null;
                                CanvasObjectsEngine.this.downEvent.recycle();
                                break;
                            }
                            break;
                        }
                        // A second finger drops the pending press and frees
                        // the copied down event.
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            this.state = GestureDetectorState.DEFAULT;
                            CanvasObjectsEngine.this.downEvent.recycle();
                            CanvasObjectsEngine.this.pressedItem = null;
                            break;
                        }
                    }
                }
                else {
                    // Converts screen coordinates to world coordinates for hit tests. Without a
                    // camera they stay in screen units.
                    CanvasObjectsEngine.this.touchPosition.set(x, y);
                    if (CanvasObjectsEngine.this.camera != null) {
                        CanvasObjectsEngine.this.camera.screenToWorld(CanvasObjectsEngine.this.touchPosition);
                    }
                    CanvasObjectsEngine.this.touchPoint.set(CanvasObjectsEngine.this.touchPosition.x, CanvasObjectsEngine.this.touchPosition.y);
                    if (CanvasObjectsEngine.this.gizmo != null) {
                        CanvasObjectsEngine.this.gizmoResult = CanvasObjectsEngine.this.gizmo.handleTouch(event, CanvasObjectsEngine.this.camera, false);
                        // A pressed result removes the gizmo's item entirely, including its image
                        // file, and closes the gizmo.
                        if (CanvasObjectsEngine.this.gizmoResult.isPressed()) {
                            this.state = GestureDetectorState.DEFAULT;
                            final CanvasItem gizmoItem = CanvasObjectsEngine.this.gizmo.getItem();
                            CanvasObjectsEngine.this.gizmo = null;
                            CanvasObjectsEngine.this.removeItem(gizmoItem);
                        }
                        // A gizmo no longer visible is closed. A down in the same event may then
                        // start a press on another item, as when there is no gizmo.
                        if (!CanvasObjectsEngine.this.gizmoResult.isVisible()) {
                            CanvasObjectsEngine.this.updateGizmo(null);
                            CanvasObjectsEngine.this.gizmoResult = null;
                            this.state = GestureDetectorState.DEFAULT;
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN: {
                                    final CanvasItem item = CanvasObjectsEngine.this.findItemAt(CanvasObjectsEngine.this.touchPoint.x, CanvasObjectsEngine.this.touchPoint.y);
                                    if (item != null) {
                                        CanvasObjectsEngine.this.pressedItem = item;
                                        CanvasObjectsEngine.this.downEvent = MotionEvent.obtain(event);
                                        CanvasObjectsEngine.this.bringToFront(item);
                                        this.state = GestureDetectorState.POSSIBLE;
                                        break;
                                    }
                                    this.state = GestureDetectorState.DEFAULT;
                                    break;
                                }
                            }
                        }
                        else if (CanvasObjectsEngine.this.gizmoResult.isLocked()) {
                            this.state = GestureDetectorState.HANDLING;
                            CanvasObjectsEngine.this.bringToFront(CanvasObjectsEngine.this.gizmo.getItem());
                            if (CanvasObjectsEngine.this.listener != null) {
                                CanvasObjectsEngine.this.listener.onChanged();
                            }
                        }
                        else {
                            this.state = GestureDetectorState.DEFAULT;
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN: {
                                    final CanvasItem item = CanvasObjectsEngine.this.findItemAt(CanvasObjectsEngine.this.touchPoint.x, CanvasObjectsEngine.this.touchPoint.y);
                                    if (item != null) {
                                        CanvasObjectsEngine.this.bringToFront(item);
                                        CanvasObjectsEngine.this.pressedItem = item;
                                        CanvasObjectsEngine.this.downEvent = MotionEvent.obtain(event);
                                        this.state = GestureDetectorState.POSSIBLE;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // With no gizmo only a down matters. It starts a press on the top-most
                        // item under the finger.
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN: {
                                final CanvasItem item = CanvasObjectsEngine.this.findItemAt(CanvasObjectsEngine.this.touchPoint.x, CanvasObjectsEngine.this.touchPoint.y);
                                if (item != null) {
                                    this.state = GestureDetectorState.POSSIBLE;
                                    CanvasObjectsEngine.this.pressedItem = item;
                                    CanvasObjectsEngine.this.bringToFront(item);
                                    CanvasObjectsEngine.this.downEvent = MotionEvent.obtain(event);
                                    break;
                                }
                                this.state = GestureDetectorState.DEFAULT;
                                break;
                            }
                        }
                    }
                }
            }
        };
        this.project = project;
        this.touchPoint = new PointF();
        this.touchPosition = new Vector2();
        // The slop is 10 dp in pixels; at density 3 that is 30 px.
        this.touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, view.getResources().getDisplayMetrics());
        this.longPressTimeout = 500L;
        this.items = new ArrayList<CanvasItem>();
    }
    
    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }
    
    /**
     * Does what copyLayerAsIs does, then draws every item on top, so dst holds the layer with the
     * items baked in while src stays untouched. Null or invalid layers leave dst unchanged.
     */
    @Override
    public void copyLayer(final BitmapLayer srcLayer, final BitmapLayer dstLayer) {
        if (srcLayer != null && srcLayer.getBitmap().isValid() && dstLayer != null && dstLayer.getBitmap().isValid()) {
            dstLayer.setOpacity(srcLayer.getOpacity());
            dstLayer.setBlendMode(srcLayer.getBlendMode());
            dstLayer.setVisible(srcLayer.isVisible());
            GizmoRenderer.getInstance().drawBitmap(srcLayer.getBitmap(), 1.0f, BlendMode.NONE, dstLayer.getBitmap());
            this.renderItems(dstLayer.getBitmap());
        }
    }
    
    @Override
    public void drawOverlay() {
        // Only an open gizmo has anything to draw in the overlay.
        if (this.gizmo != null) {
            this.gizmo.drawGizmo();
        }
    }
    
    /**
     * Sets the normal blend function for the item draw and disables GL blending afterwards, so
     * later draws start without blending. When the list is empty it draws nothing and returns
     * false.
     */
    private boolean renderItems(final HandleBitmap dst) {
        boolean success = false;
        if (!this.items.isEmpty()) {
            BlendMode.NORMAL.applyBlendFunc();
            GizmoRenderer.getInstance().drawItems(this.items, dst);
            GlApi.disable(GLES20.GL_BLEND);
            success = true;
        }
        return success;
    }
    
    public void setListener(final Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns one File per item, in list order. Each file is named by the item's UUID file name,
     * with no extension.
     */
    public List<File> getItemFiles(final File imagesFolder) {
        final List<File> result = new ArrayList<File>();
        for (final CanvasItem item : this.items) {
            result.add(new File(imagesFolder, item.getFileName()));
        }
        return result;
    }
    
    public List<ItemTransform> getItemTransforms() {
        final List<ItemTransform> result = new ArrayList<ItemTransform>();
        for (final CanvasItem item : this.items) {
            result.add(item.getTransform());
        }
        return result;
    }
    
    public int getItemCount() {
        return (this.items != null) ? this.items.size() : 0;
    }
    
    /**
     * Returns -2 when there is no bitmap or no item can be made from it. The bitmap is scaled into
     * an item, and the uri is copied to a UUID-named file in imageFolder. Only after a successful
     * copy is the item fitted, listed and given the gizmo. If the copy fails, the item is released
     * and never listed.
     */
    public int addItem(final Context context, final File imageFolder, final Uri uri, final Bitmap image) {
        int result = -2;
        if (image != null) {
            final CanvasItem item = ImageItem.fromBitmap(image);
            if (item != null) {
                item.setFileName(UUID.randomUUID().toString());
                final File uriFile = new File(imageFolder, item.getFileName());
                if (FileUtils.copyUriToFile(context, uri, uriFile)) {
                    // Fitting happens before the item is listed, so its first draw is already
                    // scaled and centred in view.
                    this.fitItemToCanvas(item);
                    this.items.add(item);
                    // The new item gets the gizmo at once, replacing any gizmo that was open.
                    this.updateGizmo(item);
                    result = 0;
                    if (this.listener != null) {
                        this.listener.onItemAdded();
                    }
                }
                else {
                    item.release();
                    result = 0;
                }
            }
        }
        return result;
    }
    
    public void saveItems() {
        // Draws items onto the current layer with normal blending; the items stay in the list.
        final BitmapLayer layer = this.document.getSelectedLayer();
        this.renderItems(layer.getBitmap());
    }

    /**
     * Bakes the items into the current layer; they stay listed for saveItems(File) and getItems.
     */
    public void apply() {
        this.saveItems();
    }

    /**
     * The items' image files were copied into the folder when they were added; returns them.
     */
    public List<File> saveItems(final File imagesFolder) {
        return this.getItemFiles(imagesFolder);
    }

    public List<ItemTransform> getItems() {
        return this.getItemTransforms();
    }
    
    private void updateGizmo(final CanvasItem item) {
        // A null item closes the current gizmo. The listener is notified either way.
        this.gizmo = item != null ? ItemGizmo.create(this.camera, this.view.getContext(), item) : null;
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }
    
    /**
     * Moves the item to the end of the list, the top of both draw and hit order; items not in the
     * list are ignored. Example: raising A in [A, B, C] gives [B, C, A].
     */
    private void bringToFront(final CanvasItem item) {
        if (this.items.contains(item)) {
            final int index = this.items.indexOf(item);
            if (index >= 0) {
                this.items.remove(index);
                this.items.add(item);
            }
        }
    }
    
    /**
     * Reading the file name after release works because ImageItem.release clears only the bitmap.
     * The file is deleted from the project's images folder.
     */
    private void removeItem(final CanvasItem item) {
        this.items.remove(item);
        if (this.listener != null) {
            this.listener.onItemRemoved();
        }
        item.release();
        final File imageFile = new File(this.project.getImagesDir(), item.getFileName());
        imageFile.delete();
    }
    
    /**
     * Scales the item to half the size that would just fit the visible world area, centres it
     * there, and cancels the camera rotation. Example: a 2000 by 1000 image in a 1000 by 1000
     * world view gives a fitRatio of min(0.5, 1) = 0.5 and a scale of 0.25, so it appears 500 by
     * 250.
     */
    private void fitItemToCanvas(final CanvasItem item) {
        final RectF visibleArea = new RectF();
        visibleArea.set(0.0f, this.view.getHeight(), this.view.getWidth(), 0.0f);
        this.camera.screenRectToWorld(visibleArea);
        final float width = visibleArea.width();
        final float height = visibleArea.height();
        final float fitRatio = Math.min(width / item.getOriginalWidth(), height / item.getOriginalHeight());
        final float scale = fitRatio / 2.0f;
        final ItemTransform transform = item.getTransform();
        // scale multiplies into the current scale and translate adds to the current offset. The
        // result is only as intended on a fresh transform at scale 1 and the origin.
        transform.scale(scale, scale);
        transform.translate(visibleArea.centerX(), visibleArea.centerY());
        transform.setRotation(-this.camera.getRotation());
    }
    
    /**
     * Each flip and rotate acts on the gizmo's item only. With no open gizmo they do nothing and
     * the listener is not told.
     */
    public void flipHorizontal() {
        if (this.gizmo != null) {
            this.gizmo.flipHorizontal(this.camera);
            if (this.listener != null) {
                this.listener.onChanged();
            }
        }
    }
    
    public void flipVertical() {
        if (this.gizmo != null) {
            this.gizmo.flipVertical(this.camera);
            if (this.listener != null) {
                this.listener.onChanged();
            }
        }
    }
    
    public void rotateLeft() {
        if (this.gizmo != null) {
            // A quarter turn through the gizmo: left passes -90 and right passes 90.
            this.gizmo.rotateBy(-90);
            if (this.listener != null) {
                this.listener.onChanged();
            }
        }
    }
    
    public void rotateRight() {
        if (this.gizmo != null) {
            this.gizmo.rotateBy(90);
            if (this.listener != null) {
                this.listener.onChanged();
            }
        }
    }
    
    /**
     * Returns the front-most hit: items are drawn in list order, so the last one is on top.
     * Returns null when there is no camera.
     */
    private CanvasItem findItemAt(final float x, final float y) {
        if (this.camera != null) {
            for (int i = this.items.size() - 1; i >= 0; i--) {
                if (this.items.get(i).containsPoint(x, y)) {
                    return this.items.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Frees every item's bitmap and empties the list. Image files on disk are kept.
     */
    @Override
    public void release() {
        for (final CanvasItem item : this.items) {
            item.release();
        }
        this.items.clear();
    }
    
    /**
     * onChanged follows gizmo and transform changes; onItemAdded and onItemRemoved follow list
     * changes.
     */
    public interface Listener
    {
        void onChanged();
        
        void onItemAdded();
        
        void onItemRemoved();
    }
}
