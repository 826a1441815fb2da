/*
 * Tests the native flood fill directly on a small RGBA buffer, and tests the FloodFillController
 * that animates a fill on the main looper. row builds a 6x3 source whose columns differ in grey,
 * and filledColumns reads back the middle row of the mask the fill writes. loadNativeLibrary must
 * run before any native call. The controller test also calls GizmoRenderer.init, gives the
 * controller settings and a callback, and sets it active before filling. It then idles the
 * Robolectric main looper so the animation frames run.
 */
package com.renlenex.draw.engine.floodfill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renlenex.draw.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.setting.SettingLayer;

// Robolectric runner: the native library must load in the same class loader as in every other test.
@RunWith(RobolectricTestRunner.class)
public class FloodFillControllerTest {

    /** One row of 6 pixels, 3 rows: white, white, near white, near white, black wall, white. */
    private static ByteBuffer row() {
        // 6 pixels wide, 3 rows, 4 bytes per pixel, in a direct buffer so native code can read it.
        ByteBuffer buffer = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder());
        int[] grey = {255, 255, 245, 245, 0, 255};
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 6; x++) {
                // Each pixel stores its column's grey in R, G and B, with alpha fully opaque.
                buffer.put((byte) grey[x]).put((byte) grey[x]).put((byte) grey[x]).put((byte) 255);
            }
        }
        return buffer;
    }

    /** Which columns of row 1 the mask marks (alpha 255), and that unmarked pixels are all 0. */
    private static boolean[] filledColumns(ByteBuffer mask) {
        boolean[] filled = new boolean[6];
        for (int x = 0; x < 6; x++) {
            // Row 1 starts at pixel 6, so at 4 bytes per pixel column 2 is at byte (6 + 2) * 4 =
            // 32.
            int at = (6 + x) * 4;
            // Byte 3 of a pixel is alpha; a filled pixel has alpha 255.
            filled[x] = (mask.get(at + 3) & 0xff) == 255;
            // Any pixel the fill leaves out must be all four bytes zero, not just transparent.
            if (!filled[x]) assertEquals(0, mask.getInt(at));
        }
        return filled;
    }

    @Test
    public void nativeFillStaysInToleranceAndStopsAtWall() {
        FloodFillController.loadNativeLibrary();
        ByteBuffer mask = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder());
        // The seed is (0,1) and all four tolerances are 0. Only the pure white columns 0 and 1
        // match; column 2 at 245 already differs.
        float radius = FloodFillController.nativeFloodFill(row(), mask, 6, 3, 0, 1, 0xFF102030, 0, 0, 0, 0);
        assertTrue(Arrays.equals(new boolean[]{true, true, false, false, false, false}, filledColumns(mask)));
        // Farthest filled pixel from (0,1) is (1,0) or (1,2).
        assertEquals(Math.sqrt(2), radius, 1e-3);
        // The fill colour's R, G, B go into the mask.
        assertEquals(0x10, mask.get(6 * 4) & 0xff);
        // Byte 0 of the seed pixel holds red 0x10 and byte 2 holds blue 0x30, so the mask stores
        // the colour in R, G, B byte order.
        assertEquals(0x30, mask.get(6 * 4 + 2) & 0xff);

        // A tolerance of 20 crosses the near-white columns; the black wall still stops it.
        radius = FloodFillController.nativeFloodFill(row(), mask, 6, 3, 0, 1, 0x00000000, 20, 20, 20, 20);
        // The same mask is filled again without being cleared first.
        assertTrue(Arrays.equals(new boolean[]{true, true, true, true, false, false}, filledColumns(mask)));
        // The farthest filled pixels are now (3,0) and (3,2); from (0,1) that is sqrt(3*3 + 1*1) =
        // sqrt(10).
        assertEquals(Math.sqrt(10), radius, 1e-3);
    }

    @Test
    public void animatedFillRunsToCompletion() {
        FloodFillController.loadNativeLibrary();
        GizmoRenderer.init(RuntimeEnvironment.getApplication());
        FloodFillController controller = new FloodFillController(RuntimeEnvironment.getApplication(), new Size(8, 8));
        FloodFillSettings settings = new FloodFillSettings("plain", "color", null);
        // A tolerance of 0.2 and full opacity, each given as a value inside its 0..1 range.
        settings.setLayers(Arrays.asList(new SettingLayer("tolerance", 0.2f, 0f, 1f), new SettingLayer("opacity", 1f, 0f, 1f)));
        controller.setSettings(settings);
        // Index 0 counts completions and index 1 counts progress calls; an array lets the
        // anonymous callback change them.
        final int[] calls = new int[2];
        controller.setCallback(new FloodFillController.FillCallback() {
            @Override
            public void onComplete() {
                calls[0]++;
            }

            @Override
            public void onProgress() {
                calls[1]++;
            }
        });
        controller.setActive(true);
        // Fills red from (3,4) on a fresh 8x8 bitmap; the fill is still animating when the call
        // returns.
        controller.fill(0xFFFF0000, 3f, 4f, HandleBitmap.create(8, 8), true);
        assertTrue(controller.isFilling());
        // One second of looper time runs the posted animation frames until the fill completes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(controller.isFilling());
        assertEquals(1, calls[0]);
        assertTrue(calls[1] > 0);

        // A second fill while the first still animates: the first ends there, each completes.
        controller.fill(0xFFFF0000, 3f, 4f, HandleBitmap.create(8, 8), true);
        // A new fill while one is animating completes the first one at once, which is why two
        // completions are counted before any idling.
        controller.fill(0xFF00FF00, 3f, 4f, HandleBitmap.create(8, 8), true);
        assertEquals(2, calls[0]);
        assertTrue(controller.isFilling());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(controller.isFilling());
        // Idling finishes the second fill, for three completions in all.
        assertEquals(3, calls[0]);

        // A layer with no pixels is not filled and leaves nothing animating.
        HandleBitmap released = HandleBitmap.create(8, 8);
        // A bitmap released before the fill gives the controller no pixels to work on.
        released.release();
        controller.fill(0xFFFF0000, 3f, 4f, released, true);
        assertFalse(controller.isFilling());
    }
}
