/*
 * Canvas item backed by one bitmap. It can decode a file and turn it upright from its EXIF
 * orientation, or take an existing bitmap, and in both cases caps the size before wrapping it in a
 * HandleBitmap. The item's original size is the wrapped bitmap's size, and release frees the
 * bitmap at most once.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.renlenex.draw.util.BitmapUtils;

import java.io.IOException;

import myobfuscated.bitmap.HandleBitmap;

public class ImageItem
    extends CanvasItem
{
    private HandleBitmap image;
    
    /**
     * Returns null when the file is not decodable or decoding gives no bitmap. Reading the EXIF
     * data can throw IOException.
     */
    public static ImageItem loadFromFile(final String filename) throws IOException {
        ImageItem item = null;
        if (BitmapUtils.isDecodable(filename)) {
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            if (bitmap != null) {
                String orientation = new ExifInterface(filename).getAttribute(ExifInterface.TAG_ORIENTATION);
                Matrix matrix = new Matrix();
                matrix.setRotate(BitmapUtils.getRotationDegrees(orientation));
                // The rotation matrix yields an upright copy. If getRotationDegrees gives 90, a
                // 4000 by 3000 photo becomes 3000 by 4000.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                item = fromBitmap(bitmap);
            }
        }
        return item;
    }
    
    public static ImageItem fromBitmap(final Bitmap bitmap) {
        ImageItem item = null;
        if (bitmap != null) {
            // The bitmap is passed to scaleBitmap with a limit of 2048. A null result leaves the
            // item null.
            final Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, 2048);
            if (scaled != null) {
                item = wrapBitmap(scaled);
            }
        }
        return item;
    }
    
    public static ImageItem wrapBitmap(final Bitmap bitmap) {
        return new ImageItem(HandleBitmap.create(bitmap));
    }
    
    private ImageItem(final HandleBitmap image) {
        super(image.width, image.height);
        this.image = image;
        this.image.setOwnsBitmap(true);
    }
    
    @Override
    public HandleBitmap getLayer() {
        return this.image;
    }
    
    @Override
    public void release() {
        // Guarded so that a second release does nothing. getLayer returns null afterwards.
        if (this.image != null) {
            this.image.release();
            this.image = null;
        }
    }
}
