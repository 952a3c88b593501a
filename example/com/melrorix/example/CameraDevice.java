/*
 * Part of the example that plays the host: the phone's camera, as a Robolectric shadow. A preview
 * frame reaches only a one-shot callback that is waiting for it, as on a device.
 */
package com.melrorix.example;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    static CameraDevice opened;
    @RealObject private Camera camera;
    private Camera.PreviewCallback waiting;

    @Implementation
    protected static Camera open() {
        Camera camera = ShadowCamera.open();
        opened = Shadow.extract(camera);
        return camera;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        waiting = callback;
    }

    Camera.Size previewSize() {
        return camera.getParameters().getPreviewSize();
    }

    boolean isWaiting() {
        return waiting != null && isPreviewing();
    }

    /** Hands the frame to the waiting callback; false when none waits. */
    boolean showFrame(byte[] nv21) {
        Camera.PreviewCallback callback = waiting;
        if (!isWaiting())
            return false;
        waiting = null;
        callback.onPreviewFrame(nv21, camera);
        return true;
    }
}
