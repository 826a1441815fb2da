/*
 * TransparencyFinder.nativeTransparencyFinder returns the alpha byte of the pixel at (x, y), and
 * pixels never set in a new ARGB_8888 bitmap read 0.
 */
package com.renlenex.draw.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransparencyFinderTest {

    @Test
    public void readsAlphaAtPoint() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(2, 1, 0x80FF0000);
        bitmap.setPixel(3, 3, 0xFF00FF00);
        // The top byte of 0x80FF0000 is 0x80, which is 128.
        assertEquals(128, TransparencyFinder.nativeTransparencyFinder(bitmap, 2, 1));
        // 0xFF00FF00 has alpha 0xFF, which is 255.
        assertEquals(255, TransparencyFinder.nativeTransparencyFinder(bitmap, 3, 3));
        assertEquals(0, TransparencyFinder.nativeTransparencyFinder(bitmap, 0, 0));
    }
}
