/*
 * Checks the image encoders by decoding their output with the JDK's ImageIO and comparing each
 * pixel. The tests need the running program from BrowserTest.start for the screen and for the
 * device's Image class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PngEncoderTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        BrowserTest.start();
    }

    static int[] pixels(int w, int h) {
        int[] argb = new int[w * h];
        // Multiplying the index by a fixed odd constant gives varied colours. Setting bit 24 keeps
        // every alpha byte nonzero.
        for (int i = 0; i < argb.length; i++) argb[i] = (i * 0x9E3779B1) | 0x01000000;
        return argb;
    }

    // decode with the JDK and compare every pixel, under the given mask
    static void assertDecodes(byte[] file, int[] argb, int w, int h, int mask) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        for (int i = 0; i < argb.length; i++) {
            // A mask of -1 compares alpha as well as colour, while 0xFFFFFF compares only red,
            // green and blue.
            assertEquals("pixel " + i, argb[i] & mask, img.getRGB(i % w, i / w) & mask);
        }
    }

    @Test
    public void encodeImageStoresHostImage() throws Exception {
        int[] argb = pixels(200, 150);
        Image image = Image.createRGBImage(argb, 200, 150, true);
        assertDecodes(PngEncoder.encodeImage(image), argb, 200, 150, -1);
    }

    @Test
    public void encodePngDeflatesSmallNoisyImage() throws Exception {
        // Clearing the ticker first shows that the non-null ticker afterwards was set during
        // encodePng.
        Browser.screen.setBusy(false, 0);
        int[] argb = pixels(3, 2);
        assertDecodes(PngEncoder.encodePng(3, 2, null, argb), argb, 3, 2, -1);
        assertNotNull(Browser.screen.getTicker());
    }

    @Test
    public void encodeBmpPadsRows() throws Exception {
        // Widths 3 and 4 give two row lengths, so rows of different sizes are checked against the
        // padding.
        for (int w = 3; w <= 4; w++) {
            int[] argb = pixels(w, 2);
            assertDecodes(PngEncoder.encodeBmp(w, 2, argb), argb, w, 2, 0xFFFFFF);
        }
    }
}
