/*
 * Calls a remote Thrift service to parse a string and returns its reply to JavaScript. parseOnline
 * makes the network call and can be used on its own, while execute wraps it and pairs the reply
 * with a caller-supplied id.
 */
package com.melrorix.phonegap.plugin;

import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMelrorix extends Plugin {
	 
	public static String parseOnline(String url) throws TException{
		 // The argument packs host, port and payload separated by backticks, so "h`9090`p" gives
		 // host h, port 9090 and payload p. Fewer than three parts, or a non-numeric port, throws
		 // an unchecked exception.
		 String[] urlparts=url.split("`");
		 TTransport transport = new TSocket(urlparts[0],Integer.parseInt(urlparts[1]));
         transport.open();
         // A new socket and binary protocol are opened for each call, and the transport is closed
         // only after the call returns normally.
         TProtocol protocol = new TBinaryProtocol(transport);
         com.melrorix.webservice.OnlineMelrorix.Client client = new com.melrorix.webservice.OnlineMelrorix.Client(protocol);
         String ret=client.parseOnline(urlparts[2]);
         transport.close();
         return ret;
	 }

	 public PluginResult execute(String action, JSONArray args,
				String callback) {
			if (action.equals("parseOnline")) {
				String result;
				
				try {
					result = 	OnlineMelrorix.parseOnline(args.getString(0));
					JSONObject retobj = new JSONObject(); 
					
					retobj.put("result", result);
					// The id taken from argument 1 lets the JavaScript side match this reply to
					// its request.
					retobj.put("id", args.getString(1));
					Log.i("online", result);
					this.success(
							new PluginResult(PluginResult.Status.OK, retobj),
							callback);
					
				} catch (JSONException e) {
					// A JSON error is only printed, so the caller gets no reply beyond the
					// NO_RESULT below.
					e.printStackTrace();
				}
				catch (TException e) {
					Log.i("online", "error");
					return new PluginResult(PluginResult.Status.JSON_EXCEPTION,
							e.getMessage());
				}
					
				
			}
			// Returned on every path except a Thrift failure, even after success was already sent,
			// with keepCallback set.
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			return r;
		}
}
