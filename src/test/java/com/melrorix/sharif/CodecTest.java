package com.melrorix.sharif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CodecTest {

    /** The 5-bit symbols that makeBaudot packs behind the code type byte. */
    private static int[] baudot(String text, int count) {
        byte[] packed = new byte[200];
        new Baudot().makeBaudot(new Melrorix().convertNumbers(text).toCharArray(), text.length(), packed);
        int[] symbols = new int[count];
        for (int i = 0; i < count; i++) {
            int bit = 8 + i * 5;
            int pair = (packed[bit / 8] & 255) << 8 | packed[bit / 8 + 1] & 255;
            symbols[i] = pair >> 11 - bit % 8 & 31;
        }
        return symbols;
    }

    @Test
    public void packsLatinLettersDigitsAndSymbols() {
        // H i space, symbol shift 5, !, symbol shift and capital shift for %, end
        assertArrayEquals(new int[] { 7, 8, 28, 30, 6, 12, 30, 31, 15, 29 }, baudot("Hi 5!%", 10));
        // a lower-case letter that starts a sentence takes a shift, a capital inside a word one too
        assertArrayEquals(new int[] { 31, 0, 27, 28, 31, 1, 31, 2, 29 }, baudot("a. bC", 9));
    }

    @Test
    public void packsFarsiLettersAndDigits() {
        // Farsi digits become digits; Farsi shift, sin, then yeh from the shifted table
        assertArrayEquals(new int[] { 30, 2, 3, 28, 26, 10, 31, 13, 29 }, baudot("۱۲ سی", 9));
        // back to Latin takes the Farsi shift again
        assertArrayEquals(new int[] { 26, 19, 26, 0, 29 }, baudot("لA", 5));
    }

    @Test
    public void perspectiveTransformMapsTheFourPointsOntoTheirImages() {
        PerspectiveTransform transform = new PerspectiveTransform();
        transform.init();
        transform.quadrilateralToQuadrilateral(0, 0, 100, 0, 100, 100, 0, 100, 10, 20, 130, 10, 150, 160, 5, 120);
        int[] x = { 0, 0, 100, 100, 0 }, y = { 0, 0, 0, 100, 100 };
        double[] outX = new double[5], outY = new double[5];
        transform.transformPoints(x, y, outX, outY, 4, 1);
        assertArrayEquals(new double[] { 0, 10, 130, 150, 5 }, outX, 1e-9);
        assertArrayEquals(new double[] { 0, 20, 10, 160, 120 }, outY, 1e-9);
    }

    @Test
    public void radialBasisWarpPassesThroughItsPointsFromIndexFour() {
        double[] inX = { -1, -1, -1, -1, 10, 200, 40, 300, 150 }, inY = { -1, -1, -1, -1, 10, 20, 250, 240, 120 };
        int[] outX = { 0, 0, 0, 0, 12, 205, 37, 310, 160 }, outY = { 0, 0, 0, 0, 9, 25, 251, 245, 118 };
        RBF.createTransform(inX, inY, outX, outY, 5);
        int[] point = new int[2];
        RBF.transformPoint(10, 10, point);
        assertArrayEquals(new int[] { 12, 9 }, point);
        int[] warpedX = new int[2], warpedY = new int[2];
        RBF.transformPoints(new double[] { 150, 300 }, new double[] { 120, 240 }, 2, warpedX, warpedY);
        assertArrayEquals(new int[] { 160, 310 }, warpedX);
        assertArrayEquals(new int[] { 118, 245 }, warpedY);
    }

    /** Detection reads a payment code drawn in the middle of a grey NV21 frame. */
    private static boolean detects(int width, int height, int moduleSize, int ink, int paper) throws Exception {
        byte[][] modules = new Melrorix().generate("4921-3345", Melrorix.CODE_PAYMENT, 0, 0, false, "");
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int side = modules.length * moduleSize, top = (height - side) / 2, left = (width - side) / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean inside = y >= top && y < top + side && x >= left && x < left + side;
                frame[y * width + x] = (byte) (inside && modules[(y - top) / moduleSize][(x - left) / moduleSize] != 0 ? ink : paper);
            }
        Detection detection = new Detection(null);
        return detection.detect(frame, width, height) && detection.decode("") && detection.rawData.startsWith("\u000b4921-3345\u0000");
    }

    @Test
    public void detectionReadsACodeCloseUpInAFullHdFrameAndAPaleCodeInBrightLight() throws Exception {
        // the finder's contour has more than 1000 points
        assertTrue(detects(1920, 1080, 40, 0, 255));
        // the ink, at 150, lies between 128 and the local threshold
        assertTrue(detects(640, 480, 8, 150, 255));
    }
}
