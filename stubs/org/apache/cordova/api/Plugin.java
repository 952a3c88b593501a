/*
 * Stand-in for Cordova 2's plug-in base class, which no registry serves: only the members that
 * this project's plug-ins use. success() hands a result to whatever plays the web app.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;

public abstract class Plugin {
    public CordovaInterface cordova;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void setContext(CordovaInterface ctx) {
        cordova = ctx;
    }

    public void success(PluginResult pluginResult, String callbackId) {
        ((DroidGap) cordova.getActivity()).sendPluginResult(pluginResult, callbackId);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
