/*
 * Decodes camera preview frames for CaptureActivity and sends replies to the activity's own
 * handler. A decode message carries the frame bytes, with the width in arg1 and the height in
 * arg2. Each frame first goes through a reused Detection object. Only when that finds nothing and
 * FaraScan enables QR mode is the frame decoded as a QR code with the shared MultiFormatReader. A
 * detected code may end the activity at once, prompt for a password in a dialog before
 * continueDecode runs, or be decoded directly with an empty password. Each outcome either posts
 * decode_failed back to the activity or packs string flags into a result Intent and finishes the
 * activity.
 */
package com.melrorix.home.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.melrorix.home.R;
import com.melrorix.home.android.camera.CameraManager;
import com.melrorix.phonegap.plugin.FaraScan;
import com.melrorix.sharif.Detection;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Handles decode requests for preview frames and reports the outcome back to the capture activity.
 *
 */
final class DecodeHandler extends Handler {

  private final CaptureActivity activity;
  private final MultiFormatReader multiFormatReader;
  /**
   * Password field of the most recent dialog; continueDecode reads it after OK is pressed.
   */
  private EditText view;
  QRCodeReader qrRead = null;

  DecodeHandler(CaptureActivity activity) {
    this.activity = activity;
    multiFormatReader = new MultiFormatReader();
    // Field initializers run before this body, so detection is still null here and is created once
    // per handler.
    if(detection == null){
		  detection = new Detection(activity);
		 }
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case R.id.decode:
        decode((byte[]) message.obj, message.arg1, message.arg2);
        break;
      case R.id.quit:
        // Stops the looper this handler runs on, so no later messages are handled.
        Looper.myLooper().quit();
        break;
      case R.id.decode_picture:
    	  Log.i("CaptureActivity", "Request for picture frame");
    	  sendStartPreviewMessageToTarget();
    	  break;
    }
  }

  Detection detection = null;
  /**
   * Decode the data within the viewfinder rectangle. For efficiency,
   * reuse the same detection objects from one decode to the next.
   *
   * @param data   The YUV preview frame.
   * @param width  The width of the preview frame.
   * @param height The height of the preview frame.
   */
  private void decode(byte[] data, int width, int height) {
	  
	  if(detection == null){
		  detection = new Detection(activity);
		 }
	  if(qrRead == null){
		  qrRead = new QRCodeReader();
		 }
		 
	  // Reset to 1 before each attempt; continueDecode shows the generic wrong-password toast when
	  // Detection leaves any other value.
	  detection.wrongPassword = 1;
		 try
		 {
		 // On a hit, a logo finishes with bLogo "1", a password-protected code opens the dialog,
		 // and any other code decodes with an empty password (mode 1).
		 if(detection.detect(data,width,height))
		 {
			
				 Log.i("Decode", "detected");
				 if(detection.bLogo)
					 finishIt("",0, 1, 0, 0, 0);
				 else if(detection.bPassword)
				 {
					 getPassword();
				 }
				 else
					 continueDecode(1);
		}
		 else {
				// Fallback used only when Detection finds nothing; a failed QR read is logged and
				// reported as decode_failed.
				if (FaraScan.isQrcode()) {
					try {
						Result qrResult = qrDecode(data,width,height);
						Log.i("Qr CODE", "HI" + qrResult.getText());
						finishIt(qrResult.getText(), 1, 0, 0, 0, 0);
					} catch (ReaderException e) {
						Log.e("qr error:", e.getMessage());
						sendFailMessageToTarget();
					}
				} else
					sendFailMessageToTarget();
			}

		}
		catch(Exception e)
		{
			// Any exception from detection or decoding becomes a decode_failed message instead of
			// escaping handleMessage.
			sendFailMessageToTarget();
		}
	
	
  }
  private Result qrDecode(byte[] data, int width, int height) throws ReaderException {
	  Result rawResult = null;
	  
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
	    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
	    try {
	      rawResult = multiFormatReader.decodeWithState(bitmap);
	    } finally {
	      // Resetting in finally clears the reader state after both a success and a failure. The
	      // ReaderException still reaches decode, which logs it and asks for the next frame.
	      multiFormatReader.reset();
	    }
	    
	    return rawResult;
  }

/**
   * Ask the user for the barcode's password, then continue decoding with it.
   */
  public void getPassword()
  {
	  
	  	Log.i("CaptureActivity", "Getting password");
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    if(FaraScan.isbFarsi())
	    	builder.setTitle(R.string.enter_password);
		else
			builder.setTitle(R.string.enter_password_en);
	    view = new EditText (activity);
	    view.setHint("Password");
	    // text input with hidden (password) characters
	    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    
	    builder.create();
	   
	    builder.setView(view);

	    // The dialog cannot be dismissed without a button, so the flow always ends in
	    // continueDecode(2) or a failure message.
	    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          dialog.dismiss();
	          continueDecode(2);
	        }
	      });
	    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          dialog.dismiss();
	          sendFailMessageToTarget();
	        }
	      });
	    builder.setCancelable(false);
	    builder.show();
	  
  }

  
  private void continueDecode(int passwordMode)
  {
	 String password= "";
	 // The else pairs with the inner if. In usher mode the stored FaraScan.password is used,
	 // otherwise the typed text; mode 1 or a missing view leaves the password empty.
	 if(passwordMode == 2 && view != null)
		 if(!FaraScan.isUshermode())
			 password = view.getText().toString();
	 else
		 password = FaraScan.password;
	 
	Log.i("Decode", "Continuing decode");
	if(detection.decode(password))
	{
		 // Result flags: barcodeType "0", bLogo "0", and bOnline taken from the Detection result.
		 finishIt(detection.rawData,0, 0, detection.bOnline?1:0, 0, 0);
	}
	else if(detection.bWrongPassword){
		
		// Outside usher mode a wrong password shows a toast and the scan goes on; in usher mode
		// the activity finishes with bWrongPassword "1".
		if (!FaraScan.isUshermode()) {
			Toast.makeText(activity, FaraScan.isbFarsi() ? R.string.wrong_password_usher : R.string.wrong_password_usher_en, Toast.LENGTH_LONG)
					.show();
			sendFailMessageToTarget();
		} else
			finishIt("", 0, 0, 0, 1, 0);
	}else{
		Log.i("Decode", "Decode failed");
		Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
		message.sendToTarget();
	}
	if(detection.wrongPassword != 1)
		Toast.makeText(activity, R.string.wrong_password, Toast.LENGTH_LONG).show();
	detection.wrongPassword = 1;
  }
  
  private void sendFailMessageToTarget() {
    Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
    message.sendToTarget();
  }
  private void sendStartPreviewMessageToTarget() {
	    Message message = Message.obtain(activity.getHandler(), R.id.start_preview_decode);
	    message.sendToTarget();
	  }
  /**
   * Each int flag is stored as a decimal string extra, for example 1 becomes "1", then the
   * activity returns RESULT_OK and finishes.
   */
  private void finishIt(String rawData, int barcodeType, int bLogo, int bOnline, int bWrongPassword, int cancelled)
  {
	  Intent intent = new Intent();
	    intent.putExtra("rawData", rawData);
	    intent.putExtra("barcodeType", Integer.toString(barcodeType));
	    intent.putExtra("bLogo", Integer.toString(bLogo));
	    intent.putExtra("bOnline", Integer.toString(bOnline));
	    intent.putExtra("bWrongPassword", Integer.toString(bWrongPassword));
	    intent.putExtra("cancelled", Integer.toString(cancelled));
	    
	    activity.setResult(Activity.RESULT_OK, intent);
	    activity.finish();
  }
}
