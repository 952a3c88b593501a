package com.melrorix.home.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the camera, runs its preview and hands single preview frames or a picture to a handler.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final CameraConfigurationManager configManager = new CameraConfigurationManager();
	private final PictureCallback pictureCallback = new PictureCallback(configManager, true);
	private Camera camera;
	private boolean previewing;

	public static void init() {
		if (cameraManager == null)
			cameraManager = new CameraManager();
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null)
				throw new IOException("no camera");
			camera.setPreviewDisplay(holder);
			configManager.setDesiredCameraParameters(camera);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next preview frame goes to the handler as message: arg1 width, arg2 height, obj the NV21 bytes. */
	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					Point resolution = configManager.getCameraResolution();
					handler.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
				}
			});
		}
	}

	/** Takes a picture for the handler; taking it stops the preview. */
	public void requestPicture(Handler handler, int message) {
		if (camera != null && previewing) {
			pictureCallback.setHandler(handler, message);
			previewing = false;
			camera.takePicture(null, null, pictureCallback);
		}
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}
}
