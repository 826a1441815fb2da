/*
 * Answers device questions (GL ES version, NPOT texture support, tablet screen, display size
 * bound) and helps with views and content URIs. getFilePathFromUri is the fallback
 * BitmapUtils.loadBitmapFromUri uses, and for one kind of URI it calls BitmapUtils.compressToFile
 * to make a local copy. limitTextureSize depends on supportsNpotTextures, which reads the GL
 * extension string.
 */
package com.renlenex.draw.util;

import static android.opengl.GLES20.GL_EXTENSIONS;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renlenex.draw.util.math.MathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import myobfuscated.gl.GlApi;

public class DeviceUtils {
    /**
     * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower, so
     * 0x30000 is 3.0 and any 3.x or later passes.
     */
    public static boolean supportsGlEs3(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        final boolean supportsEs3 = configurationInfo.reqGlEsVersion >= 0x30000;
        return supportsEs3;
    }

    /**
     * A URI containing mediakey is decoded and re-saved as PNG to one fixed file in the external
     * cache, overwritten on each such call, and that file's path is returned; an IOException there
     * gives null. Other URIs are looked up through the MediaStore DATA column of the first row.
     */
    public static String getFilePathFromUri(Context context, Uri contentUri) {
        String path = null;
        if (contentUri.toString().contains("mediakey")) {
            try {
                path = null;
                InputStream stream = context.getContentResolver().openInputStream(contentUri);
                Bitmap googlePhotoBitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                File cacheFile = new File(context.getExternalCacheDir(), "google_photo");
                BitmapUtils.compressToFile(cacheFile, googlePhotoBitmap, Bitmap.CompressFormat.PNG);
                path = cacheFile.getAbsolutePath();
            } catch (IOException ignored) {}
        } else {
            Cursor cursor = null;
            path = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // On an empty cursor moveToFirst fails and getString throws; the catch then
                    // falls back to the URI's own path, as it does for a missing column or a
                    // failed query.
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                } else {
                    path = contentUri.getPath();
                }
            } catch (Exception e) {
                path = contentUri.getPath();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Log.e("Color", "Can't close cursor after getting path");
                    }
                }
            }
        }
        return path;
    }

    /**
     * True only when the extension string lists GL_OES_texture_npot; a null string gives false.
     */
    public static boolean supportsNpotTextures() {
        final String extensions = GlApi.getString(GL_EXTENSIONS);
        return extensions != null && extensions.contains("GL_OES_texture_npot");
    }

    /**
     * With NPOT support a copy of the size is returned; without it, each side goes through
     * MathUtils.nextPowerOfTwo and is capped at 2048.
     */
    public static Size limitTextureSize(Size size) {
        if (supportsNpotTextures()) return new Size(size.width, size.height);
        return new Size(Math.min(MathUtils.nextPowerOfTwo(size.width), 2048), Math.min(MathUtils.nextPowerOfTwo(size.height), 2048));
    }

    /**
     * Only the large and xlarge screen layout buckets count as tablets.
     */
    public static boolean isTablet(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
      
    /**
     * Runs onLaidOut at once, on the calling thread, if target already has a non-zero size;
     * otherwise it waits for the first layout that gives one. The listener removes itself before
     * running, so onLaidOut runs only once.
     */
    public static void runWhenLaidOut(final View target, final Runnable onLaidOut) {
        if (target.getWidth() > 0 && target.getHeight() > 0) {
            onLaidOut.run();
        } else {
            target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (target.getWidth() > 0 && target.getHeight() > 0) {
                        target.removeOnLayoutChangeListener(this);
                        onLaidOut.run();
                    }
                }
            });  
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Per side, takes the larger of a 1280x720 mdpi baseline scaled by density and the real pixel
     * size. With density 2 and a 1080x1920 screen, width is max(2560, 1080) = 2560 and height is
     * max(1440, 1920) = 1920.
     */
    public static Size getMaxDisplaySize(final DisplayMetrics dm) {
        final float density = dm.density;
        final int maxWidthForMdpi = 1280;
        final int maxHeightForMdpi = 720;
        int width = (int) (maxWidthForMdpi * density);
        width = Math.max(width, dm.widthPixels);
        int height = (int) (maxHeightForMdpi * density);
        height = Math.max(height, dm.heightPixels);
        return new Size(width, height);
    }
}
