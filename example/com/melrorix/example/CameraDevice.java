/*
 * Part of the example that plays the host: the phone's camera, as a Robolectric shadow. A preview
 * frame reaches only a one-shot callback that is waiting for it, as on a device.
 */
package com.melrorix.example;

import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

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
    /** What the camera sees when it takes a picture. */
    static File scene;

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

    /** The picture is a JPEG of the scene at the preview size. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        try {
            if (scene != null)
                ImageIO.write(CordovaHost.view(scene, previewSize().width, previewSize().height), "jpg", picture);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (jpeg != null)
            jpeg.onPictureTaken(picture.toByteArray(), camera);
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
