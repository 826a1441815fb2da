/*
 * Checks GifEncoder by writing two frames to a GIF in a temporary folder and reading the file back
 * with javax ImageIO. It also checks the static ARGB to NV21 conversion on a 4x2 image. init and
 * addFrame return 0 on success. close must run before the file is read.
 */
package com.renlenex.draw.engine.gifencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesLoopingGifThatImageIoReadsBack() throws Exception {
        int w = 120;
        int h = 90;
        int[] first = new int[w * h];
        int[] second = new int[w * h];
        for (int i = 0; i < first.length; i++) {
            // Left half red, right half blue; then a gradient (more than 256 colours).
            first[i] = i % w < w / 2 ? Color.RED : Color.BLUE;
            // Red is x * 2 (up to 238), green is y * 2 (up to 178) and blue is fixed at 128. At
            // (100,40) that is red 200 and green 80.
            second[i] = Color.rgb(i % w * 2, i / w * 2, 128);
        }
        File file = new File(folder.getRoot(), "capture.gif");
        GifEncoder encoder = new GifEncoder();
        assertEquals(0, encoder.init(file.getPath(), w, h, 10, 1, 0));
        assertEquals(0, encoder.addFrame(first));
        assertEquals(0, encoder.addFrame(second));
        encoder.close();

        // ISO_8859_1 maps each byte to one char, so searching the text finds the NETSCAPE2.0
        // application block that a looping GIF carries.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("NETSCAPE2.0"));
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Passing true makes the reader scan the whole file to count its frames.
            assertEquals(2, reader.getNumImages(true));
            BufferedImage image = reader.read(0);
            assertEquals(w, image.getWidth());
            assertEquals(h, image.getHeight());
            // x 10 is in the red left half and x 110 in the blue right half of the 120 px width.
            assertEquals(0xFFFF0000, image.getRGB(10, 80));
            assertEquals(0xFF0000FF, image.getRGB(110, 5));
            int pixel = reader.read(1).getRGB(100, 40);
            // The gradient has more colours than a GIF palette holds, so each channel may be up to
            // 8 off.
            assertEquals(200, (pixel >> 16) & 0xFF, 8);
            assertEquals(80, (pixel >> 8) & 0xFF, 8);
        }
    }

    @Test
    public void convertsArgbToNv21() {
        // For 4x2 pixels, NV21 needs 8 luma bytes plus half as many chroma bytes: 12 in all.
        byte[] data = new byte[4 * 2 * 3 / 2];
        GifEncoder.convertToYUV21(new int[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK,
                Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK}, data, 4, 2);
        // Y 235 for white, 16 for black; V and U 128 for greys.
        assertEquals("-21 -21 16 16 -21 -21 16 16 -128 -128 -128 -128", toText(data));
    }

    private static String toText(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Puts a space before every value but the first.
            text.append(text.length() == 0 ? "" : " ").append(b);
        }
        return text.toString();
    }
}
