package com.melrorix.phonegap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.melrorix.example.CameraDevice;
import com.melrorix.example.CordovaHost;
import com.melrorix.home.R;

import java.io.File;
import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class PasswordTest {

    @Test
    public void theRightPasswordTypedInTheDialogGivesTheData() throws Exception {
        CordovaHost host = new CordovaHost(List.of(ScanTest.code("ticket 7", 0, 0, "s3cret")), "s3cret");
        PluginResult result = ScanTest.scan(host, 1, 0, "", 0);
        String rawData = new JSONObject(result.getMessage()).getString("rawData");
        assertTrue(rawData, rawData.startsWith("\u000bticket 7\u0000"));
        // decrypted bytes read as 0 to 255, as without a password
        assertTrue(rawData, rawData.chars().allMatch(c -> c < 256));
        assertEquals(1, host.dialogs.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_password),
                shadowOf((AlertDialog) host.dialogs.get(0)).getTitle().toString());
    }

    @Test
    public void aWrongPasswordInUsherModeEndsTheScan() throws Exception {
        CordovaHost host = new CordovaHost(List.of(ScanTest.code("ticket 7", 0, 0, "s3cret")), "");
        PluginResult result = ScanTest.scan(host, 0, 1, "guess", 0);
        JSONObject data = new JSONObject(result.getMessage());
        assertEquals("1", data.getString("bWrongPassword"));
        assertEquals("", data.getString("rawData"));
    }

    @Test
    public void aPasswordOfMoreThanSixteenCharactersWritesACodeThatItReads() throws Exception {
        String password = "a long pass phrase 20";
        CordovaHost host = new CordovaHost(List.of(ScanTest.code("ticket 7", 0, 0, password)), "");
        JSONObject data = new JSONObject(ScanTest.scan(host, 0, 1, password, 0).getMessage());
        assertTrue(data.getString("rawData"), data.getString("rawData").startsWith("\u000bticket 7\u0000"));
    }

    @Test
    public void cancelLeadsToTheNextFrameAndTheDialogAgain() throws Exception {
        File code = ScanTest.code("ticket 7", 0, 0, "s3cret");
        CordovaHost host = new CordovaHost(List.of(code, code), null);
        assertEquals(PluginResult.Status.INVALID_ACTION, ScanTest.scan(host, 0, 0, "", 0).getStatus());
        assertEquals(2, host.dialogs.size());
    }

    @Test
    public void aWrongPasswordLeadsToTheNextFrameAndTheDialogAgain() throws Exception {
        File code = ScanTest.code("ticket 7", 0, 0, "s3cret");
        CordovaHost host = new CordovaHost(List.of(code, code), "nope");
        assertEquals(PluginResult.Status.INVALID_ACTION, ScanTest.scan(host, 0, 0, "", 0).getStatus());
        assertEquals(2, host.dialogs.size());
    }
}
