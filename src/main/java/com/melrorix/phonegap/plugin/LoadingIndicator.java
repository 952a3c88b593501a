/*
 * Shows and hides the host activity's spinner from JavaScript, and keeps the most recently
 * constructed instance in a static field for getInstance.
 */
package com.melrorix.phonegap.plugin;

import android.app.ProgressDialog;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LoadingIndicator extends Plugin {

	private ProgressDialog dialog = null;

	public static final String LOADING = "showLoading";
	public static final String FINISHEDLOADING = "hideLoading";
	private Thread t;
	static LoadingIndicator instance = null;
	
	public static LoadingIndicator getInstance(){return instance;}

	public LoadingIndicator() {
		instance = this;

	}

	public PluginResult execute(String action, JSONArray args, String callbackId) {
		 // Stays INVALID_ACTION for any action other than show or hide.
		 PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		 
		try {
			// This is read before the action is checked, so hide also needs a first argument.
			// Without it the JSONException is printed and INVALID_ACTION is returned.
			final String message = args.getString(0);
			
			if (action.equals("show")) {

		        // The worker thread only posts to the UI thread, where spinnerStart runs with an
		        // empty title and the given message. OK is returned without waiting for it.
		        t = new Thread(new Runnable(){
		        	public void run() {cordova.getActivity().runOnUiThread(new Runnable() {public void run() {((DroidGap) LoadingIndicator.this.cordova.getActivity()).spinnerStart("", message);}}); }});
		        t.start(); 
		        result = new PluginResult(PluginResult.Status.OK);
		      
		    }
		    else if (action.equals("hide")) {
		    	
		    	((DroidGap) this.cordova.getActivity()).spinnerStop();
		    	result = new PluginResult(PluginResult.Status.OK);

		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return result;
	}
}
