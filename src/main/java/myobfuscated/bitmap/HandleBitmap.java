/*
 * Wraps a GL texture id and a framebuffer id made on demand; every creation path gives the texture
 * storage right after the constructor leaves it bound, drawing code binds the framebuffer as
 * render target, and release deletes both ids. toBitmap and copy read pixels back through the
 * framebuffer.
 */
package myobfuscated.bitmap;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import myobfuscated.texture.PixelReader;

/**
 * An RGBA GL texture of a fixed size, with a framebuffer made on first use so it can be drawn
 * into. Canvas textures hold canvas row y (y up) at GL row y, so row 0 is the bottom of the
 * picture; create(Bitmap) uploads a bitmap as is (its top row at row 0) and toBitmap returns the
 * picture upright. All calls must run on the thread whose GL context is current.
 */
public class HandleBitmap {

    public final int width;
    public final int height;

    /**
     * 0 after release; isValid tests this.
     */
    private int textureId;
    /**
     * 0 until bindFramebuffer first runs, and again after release.
     */
    private int framebufferId;
    private boolean dirty;
    private boolean ownsBitmap;

    /**
     * Generates and binds the texture and sets linear filtering with clamped edges; it gives the
     * texture no storage, so each caller follows at once with glTexImage2D or texImage2D while the
     * texture is still bound.
     */
    private HandleBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        bind();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        setWrapMode(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Transparent texture; its pixels are cleared because glTexImage2D leaves them undefined.
     */
    public static HandleBitmap create(int width, int height) {
        return createWithColor(width, height, RgbaColor.TRANSPARENT);
    }

    public static HandleBitmap create(Size size) {
        return create(size.width, size.height);
    }

    public static HandleBitmap createWithColor(int width, int height, RgbaColor color) {
        HandleBitmap bitmap = allocate(width, height);
        // Clearing goes through the framebuffer, so every bitmap made here already has one and
        // leaves it bound.
        HandleBitmapUtils.clear(bitmap, color);
        return bitmap;
    }

    /** Storage with undefined pixels. */
    private static HandleBitmap allocate(int width, int height) {
        HandleBitmap bitmap = new HandleBitmap(width, height);
        // A null data pointer reserves width × height RGBA storage without uploading anything.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return bitmap;
    }

    /**
     * Uploads the bitmap's pixels; the bitmap itself is not kept.
     */
    public static HandleBitmap create(Bitmap bitmap) {
        HandleBitmap result = new HandleBitmap(bitmap.getWidth(), bitmap.getHeight());
        // Uploads into whichever texture is bound, which is the one the constructor just bound.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return result;
    }

    public static HandleBitmap fromResource(Resources resources, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        HandleBitmap result = create(bitmap);
        // The decoded Bitmap is recycled once its pixels are on the GPU, since the texture does
        // not keep it.
        bitmap.recycle();
        return result;
    }

    /**
     * Returns null when the asset cannot be read or decoded.
     */
    public static HandleBitmap fromAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // BitmapFactory returns null for data it cannot decode, which is treated the same as a
            // read failure.
            if (bitmap == null) {
                return null;
            }
            HandleBitmap result = create(bitmap);
            bitmap.recycle();
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the texture back into a new ARGB_8888 bitmap, its last GL row as the bitmap's top.
     */
    public static Bitmap toBitmap(HandleBitmap handle) {
        int rowBytes = handle.width * 4;
        // Direct buffer for the GL read at 4 bytes a pixel, e.g. a 100 × 50 texture needs 20,000
        // bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowBytes * handle.height).order(ByteOrder.nativeOrder());
        PixelReader.readInto(handle, pixels);
        ByteBuffer topFirst = ByteBuffer.allocate(pixels.capacity());
        byte[] row = new byte[rowBytes];
        // Copies rows from the last GL row down to row 0, so for height 3 the order is 2, 1, 0 and
        // the picture ends up top-first as Bitmap expects.
        for (int y = handle.height - 1; y >= 0; y--) {
            pixels.position(y * rowBytes);
            pixels.get(row);
            topFirst.put(row);
        }
        // Rewinds so copyPixelsFromBuffer starts at the first byte rather than at the end.
        topFirst.rewind();
        Bitmap bitmap = Bitmap.createBitmap(handle.width, handle.height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(topFirst);
        return bitmap;
    }

    /**
     * A new texture of the same size holding the same pixels.
     */
    public HandleBitmap copy() {
        HandleBitmap copy = allocate(width, height);
        // This texture's framebuffer becomes the read source and glCopyTexSubImage2D copies from
        // it into the bound texture, the new copy; the framebuffer stays bound afterwards.
        bindFramebuffer();
        copy.bind();
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        return copy;
    }

    public boolean isValid() {
        return textureId != 0;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setOwnsBitmap(boolean ownsBitmap) {
        this.ownsBitmap = ownsBitmap;
    }

    public void bind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }

    /**
     * Binds the texture on the given unit, e.g. GL_TEXTURE1.
     */
    public void activate(int unit) {
        GLES20.glActiveTexture(unit);
        bind();
    }

    public void setWrapMode(int wrapS, int wrapT) {
        bind();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT);
    }

    /**
     * Mirrored repeat on the chosen axes; the other axes keep their wrap mode.
     */
    public void setMirror(boolean mirrorS, boolean mirrorT) {
        bind();
        if (mirrorS) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        }
        if (mirrorT) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        }
    }

    /**
     * Makes this texture the render target, creating its framebuffer on first use.
     */
    public void bindFramebuffer() {
        // The texture is attached only when the framebuffer is created; later calls just rebind
        // it.
        if (framebufferId == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        }
    }

    /**
     * Deletes the texture and framebuffer; afterwards isValid is false and a second call does
     * nothing.
     */
    public void release() {
        // The framebuffer is deleted before the texture attached to it.
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
