/*
 * Bridges JavaScript calls to two actions. startScan stores scan options in static fields and
 * launches an activity through an implicit intent, while generate passes seven arguments to
 * Generate.generateMelrorix. The scan result arrives later in onActivityResult, which answers on
 * the callback id saved by the latest execute call. A second call made before that result arrives
 * therefore redirects it. The static options can be read from anywhere through the static getters.
 */
package com.melrorix.phonegap.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melrorix.sharif.common.Generate;

import java.util.Iterator;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaraScan extends Plugin {
   private String callback;
   public static final int REQUEST_CODE = 195543262;
   private static boolean bFarsi=false;
   private static boolean ushermode=false;
   private static boolean passwd=false;
   private static boolean qrcode=false;
   public static String password;
   private static final String SCAN_INTENT = "com.melrorix.home.android.SCAN";

   /**    
    * Constructor.
    */
   public FaraScan() {
   }

   /**
    * Executes the request and returns PluginResult.
    *
    * @param action        The action to execute.
    * @param args        JSONArry of arguments for the plugin.
    * @param callbackId    The callback id used when calling back into JavaScript.
    * @return            A PluginResult object with a status and message.
    */
   public PluginResult execute(String action, JSONArray args, String callbackId) {

        callback = callbackId;

       PluginResult r = null;

       try {
			if (action.equals("startScan")) {
				// Arguments are: 0 is 1 for Farsi, 1 is 1 for usher mode, 2 is the password (empty
				// for none), and 3 is 1 for QR code. A missing or non-numeric entry throws and is
				// reported by the catch below.
				bFarsi = args.getInt(0) == 1;
				ushermode = args.getInt(1) == 1;
				passwd = args.getString(2).length() != 0;
				// An empty password resets only passwd and leaves the earlier static password in
				// place.
				if (args.getString(2).length() != 0)
					password = args.getString(2);
				qrcode = args.getInt(3) == 1;
				startScan();
			} else if (action.equals("generate")) {
				Generate.generateMelrorix(args.getString(0),	args.getInt(1), args.getInt(2), args.getInt(3), args.getString(4), args.getInt(5), args.getString(6));
				r=new PluginResult(PluginResult.Status.OK, "melrorix generated");
			}
		} catch (Exception e) {
			// Any failure, including a missing argument or an exception from generation, is
			// returned at once without keepCallback.
			r = new PluginResult(PluginResult.Status.JSON_EXCEPTION,
					e.getMessage());
			return r;
		} 
		
        // startScan and unknown actions yield NO_RESULT, and keepCallback holds the JavaScript
        // callback open for the result sent from onActivityResult.
        if(r==null)
        	r=new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
       
       return r;
    }

   private void startScan() {
       Intent intent = new Intent(SCAN_INTENT);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       cordova.startActivityForResult(this, intent, REQUEST_CODE);
       
   }

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results for this plugin's request code are handled. Every extra in an OK result is
		// copied into the JSON object as a string under its own key.
		if (requestCode == REQUEST_CODE)
			if (resultCode == Activity.RESULT_OK) {
				JSONObject retobj = new JSONObject(); 
				Iterator<String> iter = intent.getExtras().keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						Log.i("returnResult", key + ":"+ intent.getStringExtra(key));
						retobj.put(key,intent.getStringExtra(key));
					} catch (JSONException e) {
						e.printStackTrace();
					};
				}
				this.success(new PluginResult(PluginResult.Status.OK, retobj),this.callback);
			} else {
				// Cancellation, or any other non-OK result code, is still reported through
				// success, with status INVALID_ACTION.
				this.success(new PluginResult(PluginResult.Status.INVALID_ACTION),this.callback);

			}
	}

	public static boolean isbFarsi() {
		return bFarsi;
	}

	public static boolean isUshermode() {
		return ushermode;
	}

	public static boolean isQrcode() {
		return qrcode;
	}
	
	public static boolean isPasswd() {
		return passwd;
	}

}
