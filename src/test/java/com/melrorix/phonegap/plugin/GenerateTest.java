/*
 * Runs the FaraScan plug-in's generate action through CordovaHost. The first test checks the
 * written PNG, module by module, against the matrix that Melrorix.generate gives for the same
 * input. The second test checks the error results for an oversized text and for an unsupported
 * code type.
 */
package com.melrorix.phonegap.plugin;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.Environment;

import com.melrorix.example.CameraDevice;
import com.melrorix.example.CordovaHost;
import com.melrorix.sharif.Melrorix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class GenerateTest {

    /**
     * The assertions read the 5 as pixels per module and read code.png back from the melrorix
     * folder in external storage.
     */
    private static PluginResult generate(String text, int codeType, int colorMode) throws Exception {
        CordovaHost host = new CordovaHost(Collections.emptyList(), null);
        return host.execute("FaraScan", "generate",
                new JSONArray().put(text).put(codeType).put(colorMode).put(0).put("").put(5).put("code.png"), "g");
    }

    @Test
    public void drawsTheCodeWithQuietZoneInTheColourModesColours() throws Exception {
        PluginResult result = generate("Pay 12 at the door!", Melrorix.CODE_TEXT, 2);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertEquals("melrorix generated", result.getMessage());

        // Generating again from the same input gives the matrix that the PNG must show. Its values
        // 0 to 4 index the colours array below.
        byte[][] modules = new Melrorix().generate("Pay 12 at the door!", Melrorix.CODE_TEXT, 2, 0, false, "");
        BufferedImage png = ImageIO.read(new File(Environment.getExternalStorageDirectory(), "melrorix/code.png"));
        int side = modules.length;
        // There is a quiet zone of two modules on each side, so side+4 modules at 5 pixels each.
        // For example, side 21 gives 125 pixels.
        assertEquals((side + 4) * 5, png.getWidth());
        assertEquals((side + 4) * 5, png.getHeight());
        int[] colours = { Color.WHITE, Color.BLACK, Color.rgb(255, 0, 127), Color.rgb(127, 255, 0), Color.rgb(0, 127, 255) };
        boolean[] seen = new boolean[5];
        // Starting at -2 and ending at side+2 covers the quiet zone, which must be white (value
        // 0).
        for (int row = -2; row < side + 2; row++) {
            for (int col = -2; col < side + 2; col++) {
                boolean quiet = row < 0 || col < 0 || row >= side || col >= side;
                int value = quiet ? 0 : modules[row][col];
                seen[value] = true;
                // Each module is sampled at its centre pixel: col -2 gives x 2, and col 0 gives x
                // 12.
                assertEquals("module " + row + "," + col, colours[value],
                        png.getRGB((col + 2) * 5 + 2, (row + 2) * 5 + 2));
            }
        }
        // Colour mode 2 must use all five colours, white coming at least from the quiet zone.
        for (boolean colour : seen)
            assertEquals(true, colour);
    }

    @Test
    public void aTextTooLongForTheLargestSpecOrOfATypeWithoutAnEncodingIsRefused() throws Exception {
        // 80 copies of the 12-character string make 960 characters.
        PluginResult result = generate(String.join("", Collections.nCopies(80, "Lorem ipsum ")), Melrorix.CODE_TEXT, 0);
        assertEquals(PluginResult.Status.JSON_EXCEPTION, result.getStatus());
        assertEquals("message too big", result.getMessage());
        result = generate("http://example.org", Melrorix.CODE_URL, 0);
        assertEquals(PluginResult.Status.JSON_EXCEPTION, result.getStatus());
        assertEquals("unsupported code type", result.getMessage());
    }
}
