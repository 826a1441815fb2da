/*
 * Base for items placed on the canvas. It keeps the item's original and current size, a file name,
 * a tag, and an ItemTransform that places the item in world space. containsPoint maps a world
 * point back into item space through the inverse transform and tests it against a box centred on
 * the origin. Subclasses supply the bitmap through getLayer and free it in release.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.PointF;

import myobfuscated.bitmap.HandleBitmap;

public abstract class CanvasItem
{
    /**
     * Scratch point that containsPoint reuses, so hit tests allocate nothing.
     */
    protected PointF localPoint;
    
    protected PointF tempPoint;
    
    ItemTransform transform;
    public String tag;
    
    private String fileName;
    
    float originalWidth;
    
    float originalHeight;
    
    float width;
    
    float height;
    
    /**
     * The original size stays 0 here, so containsPoint hits only the item's exact centre until the
     * size is set.
     */
    protected CanvasItem() {
        this.localPoint = new PointF();
        this.tempPoint = new PointF();
        this.transform = new ItemTransform();
    }
    
    protected CanvasItem(final float originalWidth, final float originalHeight) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.localPoint = new PointF();
        this.tempPoint = new PointF();
        this.transform = new ItemTransform();
    }
    
    public void setFileName(final String filename) {
        this.fileName = filename;
    }
    
    public String getFileName() {
        return this.fileName;
    }
    
    public float getOriginalWidth() {
        return this.originalWidth;
    }
    
    public float getOriginalHeight() {
        return this.originalHeight;
    }
    
    public float getWidth() {
        return this.width;
    }
    
    public float getHeight() {
        return this.height;
    }
    
    public void setSize(final float width, final float height) {
        this.width = width;
        this.height = height;
    }
    
    public void setTag(final String tag) {
        this.tag = tag;
    }
    
    public boolean containsPoint(final float x, final float y) {
        this.localPoint.set(x, y);
        this.transform.inverseMapPoint(this.localPoint);
        // Half sizes are used because the item is centred on its local origin: a 200 by 100 item
        // is hit for local x in -100..100 and y in -50..50. The original size is used, not width
        // and height, because scaling is already undone by the inverse transform.
        return Math.abs(this.localPoint.x) <= this.originalWidth / 2.0f && Math.abs(this.localPoint.y) <= this.originalHeight / 2.0f;
    }
    
    public ItemTransform getTransform() {
        return this.transform;
    }
    
    public abstract HandleBitmap getLayer();
    
    public abstract void release();
}
