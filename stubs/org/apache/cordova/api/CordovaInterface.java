/*
 * Stand-in for Cordova 2's CordovaInterface, the host behind a plug-in's cordova field: only the
 * members that this project's plug-ins call.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {
    Activity getActivity();

    void startActivityForResult(Plugin command, Intent intent, int requestCode);
}
