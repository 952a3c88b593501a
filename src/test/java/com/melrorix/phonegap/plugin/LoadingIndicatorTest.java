/*
 * Runs show and then hide through one CordovaHost, so both calls reach the same plug-in instance.
 * It checks that show opens a ProgressDialog with the given message and that hide closes that same
 * dialog.
 */
package com.melrorix.phonegap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.melrorix.example.CordovaHost;

import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingIndicatorTest {

    @Test
    public void showThenHideTheSpinner() throws Exception {
        CordovaHost host = new CordovaHost(List.of(), null);
        PluginResult shown = host.execute("LoadingIndicator", "show", new JSONArray().put("Loading codes"), "l");
        assertEquals(PluginResult.Status.OK, shown.getStatus());
        // The latest dialog is taken to be the one show opened. The cast fails if it is any other
        // kind of dialog.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals("Loading codes", shadowOf(spinner).getMessage().toString());
        assertNotNull(LoadingIndicator.getInstance());

        assertEquals(PluginResult.Status.OK,
                host.execute("LoadingIndicator", "hide", new JSONArray().put(""), "l").getStatus());
        // The same dialog object is checked again, so hide must dismiss it rather than open a new
        // one.
        assertFalse(spinner.isShowing());
    }
}
