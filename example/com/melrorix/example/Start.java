/*
 * The start of the app here: runs CordovaHost with what the command line gives (see README).
 * -Dplugin=FaraScan -Dcalls='[["action", [args…]], …]' [-Dimages=a.png,b.png] [-Dpassword=…]
 * A PNG that the calls write to external storage is copied to target/start.
 */
package com.melrorix.example;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Files the calls write land here on external storage. An image name that is not found as
        // a path is looked up here.
        File stored = new File(Environment.getExternalStorageDirectory(), "melrorix");
        List<File> images = new ArrayList<>();
        // An unset property splits into one empty name, which is skipped, so no images are shown.
        for (String name : System.getProperty("images", "").split(",")) {
            if (!name.isEmpty())
                images.add(new File(name).exists() ? new File(name) : new File(stored, name));
        }
        // An unset password stays null, so the host presses Cancel on any password dialog.
        CordovaHost host = new CordovaHost(images, System.getProperty("password"));
        String plugin = System.getProperty("plugin");
        JSONArray calls = new JSONArray(System.getProperty("calls"));
        // Each call is [action, args]. Its callback id is the plugin name plus the call's index,
        // such as FaraScan0 and then FaraScan1.
        for (int i = 0; i < calls.length(); i++)
            host.execute(plugin, calls.getJSONArray(i).getString(0), calls.getJSONArray(i).getJSONArray(1), plugin + i);
        File out = new File("target/start");
        out.mkdirs();
        // listFiles gives null when the directory does not exist, and that counts as no files.
        File[] written = stored.listFiles();
        for (File file : written == null ? new File[0] : written) {
            // REPLACE_EXISTING lets a later run overwrite earlier copies.
            Files.copy(file.toPath(), new File(out, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("wrote " + new File(out, file.getName()));
        }
    }
}
