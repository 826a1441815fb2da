/*
 * Random bytes from a fixed seed give input that deflate cannot shrink, and the test checks that
 * such data still comes back whole; a missing file gives null instead of an exception.
 */
package com.renlenex.draw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Layer pixels as the project files store them: deflated to a file and inflated back. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pixelsThatDoNotCompressComeBackWhole() throws Exception {
        // 64 by 64 pixels at 4 bytes each is 16384 bytes.
        byte[] noise = new byte[64 * 64 * 4];
        new Random(7).nextBytes(noise);
        File file = new File(folder.getRoot(), "layer");
        // A clone is passed, so the array used in the comparison stays untouched whatever
        // deflateToFile does to its buffer.
        BitmapUtils.deflateToFile(ByteBuffer.wrap(noise.clone()), file);

        // ByteBuffer.equals compares the remaining bytes, so the inflated buffer must match both
        // length and content.
        assertEquals(ByteBuffer.wrap(noise), BitmapUtils.inflateFromFile(file, noise.length));
    }

    @Test
    public void aFileThatCannotBeReadInflatesToNothing() {
        assertNull(BitmapUtils.inflateFromFile(new File(folder.getRoot(), "missing"), 16));
    }
}
