package com.melrorix.phonegap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrorix.example.CameraDevice;
import com.melrorix.example.CordovaHost;
import com.melrorix.sharif.Melrorix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class ScanTest {

    /** A payment code for the text, drawn by FaraScan "generate". */
    static File code(String text, int colorMode, int robustness, String password) throws Exception {
        new CordovaHost(List.of(), null).execute("FaraScan", "generate", new JSONArray().put(text).put(Melrorix.CODE_PAYMENT)
                .put(colorMode).put(robustness).put(password).put(6).put("scan.png"), "g");
        return new File(Environment.getExternalStorageDirectory(), "melrorix/scan.png");
    }

    /** FaraScan "startScan" with the images shown to the camera; the last result that came back. */
    static PluginResult scan(CordovaHost host, int farsi, int usher, String password, int qr) throws Exception {
        host.execute("FaraScan", "startScan", new JSONArray().put(farsi).put(usher).put(password).put(qr), "s");
        return host.results.get(host.results.size() - 1);
    }

    static JSONObject scanned(File... images) throws Exception {
        PluginResult result = scan(new CordovaHost(Arrays.asList(images), null), 0, 0, "", 0);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        return new JSONObject(result.getMessage());
    }

    static File image(BufferedImage image) throws Exception {
        File file = File.createTempFile("frame", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void startScanReturnsTheCodesDataToTheCallback() throws Exception {
        JSONObject result = scanned(code("4921-3345", 0, 0, ""));
        assertTrue(result.getString("rawData"), result.getString("rawData").startsWith("\u000b4921-3345\u0000"));
        assertEquals("0", result.getString("barcodeType"));
        assertEquals("0", result.getString("bLogo"));
        assertEquals("0", result.getString("bWrongPassword"));
    }

    @Test
    public void readsColourModesAndRobustCodes() throws Exception {
        int[][] modes = { { 1, 0 }, { 2, 0 }, { 0, 1 } };
        for (int[] mode : modes) {
            String text = "pay " + mode[0] + mode[1];
            JSONObject result = scanned(code(text, mode[0], mode[1], ""));
            assertTrue(Arrays.toString(mode), result.getString("rawData").startsWith("\u000b" + text + "\u0000"));
        }
    }

    @Test
    public void readsACodeTurnedAQuarterAndOffCentre() throws Exception {
        BufferedImage code = ImageIO.read(code("turned", 0, 0, ""));
        BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 480);
        graphics.translate(100 + code.getHeight(), 60);
        graphics.rotate(Math.PI / 2);
        graphics.drawImage(code, 0, 0, null);
        graphics.dispose();
        assertTrue(scanned(image(frame)).getString("rawData").startsWith("\u000bturned\u0000"));
    }

    @Test
    public void readsAQrCodeWithTheQrFlagAfterAFrameWithNothing() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("qr text", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage qr = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                qr.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        CordovaHost host = new CordovaHost(List.of(blank(), image(qr)), null);
        JSONObject result = new JSONObject(scan(host, 0, 0, "", 1).getMessage());
        assertEquals("qr text", result.getString("rawData"));
        assertEquals("1", result.getString("barcodeType"));
    }

    /** The host shows an image on white: one white pixel makes a frame with nothing. */
    static File blank() throws Exception {
        BufferedImage white = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        white.setRGB(0, 0, 0xffffff);
        return image(white);
    }

    @Test
    public void framesWithoutACodeDoNotEndTheScan() throws Exception {
        CordovaHost host = new CordovaHost(List.of(blank(), blank()), null);
        // the scan runs until Back is pressed, which cancels it
        assertEquals(PluginResult.Status.INVALID_ACTION, scan(host, 0, 0, "", 0).getStatus());
    }
}
