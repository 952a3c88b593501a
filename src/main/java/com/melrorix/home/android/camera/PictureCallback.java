/*
 * Receives the JPEG bytes the camera delivers after a capture and forwards them, with the current
 * camera resolution, as one message to a handler. setHandler must be called before each capture,
 * because onPictureTaken sends at most one message and then clears the handler. Later pictures are
 * only logged until a new handler is set. Width and height travel as the message's arg1 and arg2,
 * and the bytes as obj.
 */
package com.melrorix.home.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * This class implements the CallBack Intarface of Camera Class
 * to get the JPEG melrorix image.
 * 
 */
public class PictureCallback implements Camera.PictureCallback {

	private final CameraConfigurationManager configManager;
	private Handler pictureHandler;
	private int pictureMessage;

	PictureCallback(CameraConfigurationManager configManager,
			boolean useOneShotPreviewCallback) {
		this.configManager = configManager;
	}

	void setHandler(Handler pictureHandler, int pictureMessage) {
		this.pictureHandler = pictureHandler;
		this.pictureMessage = pictureMessage;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Point cameraResolution = configManager.getCameraResolution();
		Log.i("CaptureActivity", "Data Length : " + data.length);
		if (pictureHandler != null) {
			Message message = pictureHandler.obtainMessage(pictureMessage,
					cameraResolution.x, cameraResolution.y, data);
			Log.i("CaptureActivity", "Camera Resolutio : " + cameraResolution.x
					+ " "+cameraResolution.y);
			message.sendToTarget();
			pictureHandler = null;
		}
	}
}
