/*
 * Picks the largest supported preview size by pixel area, sets it on the camera and keeps it as
 * the resolution that frame requests report. getCameraResolution returns null until
 * setDesiredCameraParameters has run.
 */
package com.melrorix.home.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

/**
 * Reads the camera's parameters and sets its preview size: the largest one it supports.
 */
final class CameraConfigurationManager {

	private Point cameraResolution;

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size best = parameters.getPreviewSize();
		// The strict comparison means a larger size must exist to replace the current one. Among
		// equal areas, such as 640x480 and 768x400 (307200 each), the earlier one stays.
		if (parameters.getSupportedPreviewSizes() != null)
			for (Camera.Size size : parameters.getSupportedPreviewSizes())
				if (size.width * size.height > best.width * best.height)
					best = size;
		parameters.setPreviewSize(best.width, best.height);
		camera.setParameters(parameters);
		cameraResolution = new Point(best.width, best.height);
		Log.i("CameraConfiguration", "Preview size: " + cameraResolution);
	}

	Point getCameraResolution() {
		return cameraResolution;
	}
}
