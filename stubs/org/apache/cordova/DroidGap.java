/*
 * Stand-in for Cordova 2's DroidGap, the activity that hosts the web app and its plug-ins. It
 * shows the spinner, starts activities for a plug-in and hands their results back to it, and
 * passes plug-in results on to whatever plays the web app (webApp).
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;

import java.util.function.BiConsumer;

public class DroidGap extends Activity implements CordovaInterface {
    protected ProgressDialog spinnerDialog = null;
    private Plugin activityResultCallback;
    public BiConsumer<String, PluginResult> webApp =
            (callbackId, result) -> Log.i("DroidGap", callbackId + " " + result.getStatus() + " " + result.getMessage());

    public Activity getActivity() {
        return this;
    }

    public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void sendPluginResult(PluginResult result, String callbackId) {
        webApp.accept(callbackId, result);
    }

    public void spinnerStart(String title, String message) {
        spinnerStop();
        spinnerDialog = ProgressDialog.show(this, title, message, true, true);
    }

    public void spinnerStop() {
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            spinnerDialog.dismiss();
        }
        spinnerDialog = null;
    }
}
