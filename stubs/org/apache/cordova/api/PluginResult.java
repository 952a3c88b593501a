/*
 * Stand-in for Cordova 2's PluginResult: a status and an optional message, as the plug-ins
 * build them.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    /**
     * Keeps the message as given, unlike Cordova 2, which stores it JSON-quoted and returns that
     * from getMessage.
     */
    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public void setKeepCallback(boolean b) {
        keepCallback = b;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public enum Status {
        NO_RESULT, OK, INVALID_ACTION, JSON_EXCEPTION
    }
}
