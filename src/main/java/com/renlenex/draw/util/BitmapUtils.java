/*
 * Loads, resizes, saves and reloads Android bitmaps and raw pixel buffers. Bitmaps are written
 * either with a platform codec through compressToFile or in a headered raw layout by saveBitmap
 * and saveRaw, which loadBitmap and isBitmapFile read back. deflateToFile and writeBuffer pair
 * with inflateFromFile and readBuffer for compressed or plain byte buffers. The resize and flip
 * helpers recycle the bitmap they are given and return a new one, so callers must drop the source
 * reference. I/O failures are only logged, plus a false or null result where the method returns
 * one.
 */
package com.renlenex.draw.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import junit.framework.Assert;

public class BitmapUtils {

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Returns null when the asset can't be opened or decodeStream can't decode it; the IOException
     * is only logged.
     */
    public static Bitmap decodeAsset(AssetManager assetManager, String filepath) {
        Bitmap bmp = null;
        InputStream is;
        try {
            is = assetManager.open(filepath);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Keeps the aspect ratio and lets the larger factor win, so the shorter side becomes width.
     * For a 400x200 bitmap and width 100, the factors are 0.25 and 0.5, so the result is 200x100.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int width) {
        float factorW = (float) width / (float) bmp.getWidth();
        float factorH = (float) width / (float) bmp.getHeight();
        float factor = Math.max(factorW, factorH);
        Bitmap scaled = Bitmap.createBitmap((int) (bmp.getWidth() * factor), (int) (bmp.getHeight() * factor),
                Bitmap.Config.ARGB_8888);
        if (scaled != null) {
            Canvas canvas = new Canvas(scaled);
            canvas.scale(factor, factor);
            canvas.drawBitmap(bmp, 0, 0, null);
        }
        // The input is recycled even though only the new bitmap is returned, so the caller's bmp
        // can no longer be drawn.
        bmp.recycle();
        return scaled;
    }

    /**
     * Fills a width x height ARGB_8888 bitmap by scaling the source until both sides cover it,
     * then drawing from the top-left corner, so any overflow is cut off on the right or bottom.
     * For a 200x100 source into 100x100, the factor is max(0.5, 1) = 1 and the right half of the
     * source is lost.
     */
    public static Bitmap scaleToFill(Bitmap source, int width, int height) {

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float factorW = ((float) width / (float) source.getWidth());
        float factorH = (float) height / (float) source.getHeight();
        float factor = Math.max(factorW, factorH);
        float resizedWidth = factor * source.getWidth();
        float resizedHeight = factor * source.getHeight();
        Canvas canvas = new Canvas(result);
        // Filtering is on for a smoother resize; here the scaling happens in createScaledBitmap,
        // not on the canvas as in centerCrop.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, (int) resizedWidth, (int) resizedHeight, true);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);
        source.recycle();
        return result;

    }

    /**
     * Like scaleToFill, but the overflow is split evenly between both sides. For a 400x200 source
     * into 100x100, the factor is max(0.25, 0.5) = 0.5, the resized size is 200x100, and the x
     * shift is (100 - 200) / (2 * 0.5) = -100 source pixels, which the scale turns into -50 output
     * pixels.
     */
    public static Bitmap centerCrop(Bitmap source, int width, int height) {

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float factorW = ((float) width / (float) source.getWidth());
        float factorH = (float) height / (float) source.getHeight();
        float factor = Math.max(factorW, factorH);
        float resizedWidth = factor * source.getWidth();
        float resizedHeight = factor * source.getHeight();
        Canvas canvas = new Canvas(result);
        canvas.scale(factor, factor);
        // The shift is divided by factor because scale was applied first, so translate works in
        // source-pixel units.
        canvas.translate((width - resizedWidth) / (2 * factor), (height - resizedHeight) / (2 * factor));
        canvas.drawBitmap(source, 0, 0, null);
        source.recycle();
        return result;

    }

    /**
     * Writes four big-endian ints (a fixed marker, width, height and Config ordinal), then the
     * pixel bytes as copyPixelsToBuffer lays them out, rowBytes * height in total. Returns true
     * only when every write succeeded.
     */
    public static boolean saveBitmap(File file, Bitmap bitmap) {
        boolean success = false;
        DataOutputStream dos = null;
        byte[] data;
        try {
            // The empty branch skips directory creation when the file exists or has no parent;
            // otherwise any missing parent directories are made.
            if (file.exists() || (file.getParent() == null)) ;
            else {
                File dir = file.getParentFile();
                if (!dir.exists()) dir.mkdirs();
            }
            dos = new DataOutputStream(new FileOutputStream(file));
            dos.writeInt(0x2E524157);
            dos.writeInt(bitmap.getWidth());
            dos.writeInt(bitmap.getHeight());
            // A null config is stored as ARGB_8888. loadBitmap turns the ordinal back into a
            // Config, so writer and reader must see the Config constants in the same order.
            dos.writeInt(bitmap.getConfig() != null ? bitmap.getConfig().ordinal() : Config.ARGB_8888.ordinal());
            // rowBytes can include padding at the end of each row, so the buffer size comes from
            // it rather than from width times bytes per pixel.
            data = new byte[bitmap.getRowBytes() * bitmap.getHeight()];
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(data));
            dos.write(data);
            success = true;
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            close(dos);
        }
        return success;
    }

    /**
     * Same header as saveBitmap. The whole buffer is written, ignoring position and limit, so it
     * must hold exactly the pixel bytes.
     */
    public static void saveRaw(File file, int width, int height, Config config, ByteBuffer buffer) {
        DataOutputStream dos = null;
        byte[] data;
        try {
            if (file.exists() || (file.getParent() == null)) ;
            else {
                File dir = file.getParentFile();
                if (!dir.exists()) dir.mkdirs();
            }
            dos = new DataOutputStream(new FileOutputStream(file));
            dos.writeInt(0x2E524157);
            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeInt(config != null ? config.ordinal() : Config.ARGB_8888.ordinal());
            // Copied out, as a direct buffer on the JVM has no backing array (on Android it has).
            data = new byte[buffer.capacity()];
            // rewind moves to position 0, so get copies from the first byte onward.
            buffer.rewind();
            buffer.get(data);
            dos.write(data);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            close(dos);
        }
    }

    public static void compressToFile(File file, Bitmap bitmap, CompressFormat format) {
        if (file.exists() || (file.getParent() == null)) ;
        else {
            File dir = file.getParentFile();
            if (!dir.exists()) dir.mkdirs();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 is passed for every format; lossless formats such as PNG ignore it.
            bitmap.compress(format, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout saveBitmap and saveRaw write. Returns null if the file can't be opened or
     * does not start with the marker.
     */
    public static Bitmap loadBitmap(File file) {
        Bitmap bmp = null;
        DataInputStream dis = null;
        byte[] data;
        try {
            dis = new DataInputStream(new FileInputStream(file));
            if (dis.readInt() == 0x2E524157) {
                // Java evaluates the three readInt arguments left to right, matching the width,
                // height, Config ordinal order of the header.
                bmp = Bitmap.createBitmap(dis.readInt(), dis.readInt(), Config.values()[dis.readInt()]);
                // The byte count comes from the newly created bitmap, so it matches the file only
                // when it was written with the same Config and row size.
                data = new byte[bmp.getRowBytes() * bmp.getHeight()];
                dis.readFully(data);
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(dis);
        }
        return bmp;
    }

    /**
     * Reads only the header: true when the marker matches and both stored sizes are positive. A
     * missing file or short header is logged and gives false, as the Point starts at 0,0.
     */
    public static boolean isBitmapFile(String path) {
        Point sizes = new Point();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(path));
            if (dis.readInt() == 0x2E524157) {
                sizes.set(dis.readInt(), dis.readInt());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(dis);
        }
        return sizes.x > 0 && sizes.y > 0;
    }

    /**
     * Compressed output is sized for data that does not compress, which deflate stores with a few
     * bytes more than the input. The limit is then set to the compressed length, so writeBuffer
     * writes only compressed bytes.
     */
    public static void deflateToFile(ByteBuffer bb, File dst) {
        ByteBuffer deflated = ByteBuffer.allocate(bb.capacity() + bb.capacity() / 1000 + 64);
        deflated.order(ByteOrder.nativeOrder());
        deflated.position(0);
        Deflater compresser = new Deflater();
        // Input starts at the array offset, not at position, and takes remaining() bytes, so bb
        // must be a heap buffer at position 0 for its whole content to be compressed.
        compresser.setInput(bb.array(), bb.arrayOffset(), bb.remaining());
        compresser.finish();
        // One deflate call is enough because finish() was set and the output is sized for the
        // whole result; the return value is the compressed length.
        int compressedDataLength = compresser.deflate(deflated.array());
        compresser.end();
        deflated.position(0);
        deflated.limit(compressedDataLength);
        writeBuffer(deflated, dst);
    }

    /**
     * Writes bytes 0 up to bb's limit to dst, replacing earlier contents. Position is reset to 0
     * first, so the caller's position is ignored while the limit sets the length.
     */
    public static void writeBuffer(ByteBuffer bb, File dst) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            bb.position(0);
            FileChannel channel = fos.getChannel();
            channel.truncate(bb.limit());
            channel.position(0);
            // Positional write at file offset 0.
            channel.write(bb, 0);
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(fos);
        }
    }

    /**
     * uncompressedSize must equal the size that was deflated. If the data is not valid deflate
     * data, the raw file bytes are returned instead; null if the file cannot be read.
     */
    public static ByteBuffer inflateFromFile(File src, int uncompressedSize) {
        ByteBuffer bb = readBuffer(src);
        if (bb == null) return null;
        bb.rewind();
        // The output holds exactly uncompressedSize bytes: inflate stops once the array is full,
        // and a shorter stream leaves trailing zeros.
        ByteBuffer inflated = ByteBuffer.allocate(uncompressedSize);
        inflated.order(ByteOrder.nativeOrder());
        inflated.position(0);
        Inflater decompresser = new Inflater();
        decompresser.setInput(bb.array(), bb.arrayOffset(), bb.remaining());
        try {
            decompresser.inflate(inflated.array());
            decompresser.end();
            inflated.rewind();
        } catch (DataFormatException e) {
            e.printStackTrace();
            decompresser.end();
            inflated = bb;
        }

        return inflated;
    }

    /**
     * Reads the whole file into a heap buffer in native byte order, so ints or floats written on
     * the same device read back correctly. Returns null when the file cannot be opened.
     */
    public static ByteBuffer readBuffer(File src) {
        ByteBuffer bb = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(src);
            // On a freshly opened file, available() gives the bytes up to the end, which becomes
            // the capacity.
            bb = ByteBuffer.allocate(fis.available());
            bb.order(ByteOrder.nativeOrder());
            FileChannel channel = fis.getChannel();
            channel.position(0);
            channel.read(bb);
            channel.close();
            bb.position(0);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(fis);
        }
        return bb;
    }

    /**
     * Null is ignored, so finally blocks can call this even when opening failed; close errors are
     * logged, not thrown.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors top to bottom around the centre and keeps the size; null in gives null out, and src
     * is recycled.
     */
    public static Bitmap flipVertically(Bitmap src) {
        if (src == null)
            return null;
        Bitmap bitmap;
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1, src.getWidth() / 2f, src.getHeight() / 2f);
        bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        src.recycle();
        return bitmap;
    }

    /**
     * Replaces the alpha byte of an ARGB int. For color 0xFF336699 and alpha 128, alpha << 24 is
     * 0x80000000 and the result is 0x80336699. An alpha outside 0 to 255 fails the Assert with an
     * AssertionFailedError.
     */
    public static int withAlpha(int color, int alpha) {
        Assert.assertTrue(alpha >= 0 && alpha < 256);
        alpha <<= 24;
        return (color & 0x00FFFFFF) | alpha;
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the size into outWidth and outHeight without
     * allocating pixels; an unreadable or non-image path leaves them non-positive, giving false.
     */
    public static boolean isDecodable(String path) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, ops);
        return ops.outWidth > 0 && ops.outHeight > 0;
    }

    /**
     * No bitmap is created; the caller reads outWidth, outHeight and the other out fields from the
     * returned options.
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, ops);
        return ops;
    }

    /**
     * Decodes through the content resolver's file descriptor first and, if that yields null,
     * through a path from DeviceUtils.getFilePathFromUri, which may write a cached PNG copy.
     * Returns null when the URI can't be opened or neither decode gives a bitmap with positive
     * sides.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri imageUri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(imageUri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(DeviceUtils.getFilePathFromUri(context, imageUri));
                }
                parcelFileDescriptor.close();
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) return bitmap;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an EXIF orientation value given as text to degrees; other values, including the
     * mirrored orientations, give 0. A null or non-numeric string makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getRotationDegrees(String orient) {
        int rotation = 0;
        Integer orientation = Integer.valueOf(orient);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }
}
