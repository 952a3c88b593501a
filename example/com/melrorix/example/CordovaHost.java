/*
 * The example that plays Cordova's part for the plug-ins, under Robolectric: it starts the
 * DroidGap stand-in, makes each named plug-in once as Cordova would, calls execute and prints every
 * PluginResult that is returned or sent to the callback. An activity that a call starts for a
 * result is resolved through the manifest and run, with the given images shown to the camera as
 * preview frames and the given password typed into a dialog (Cancel when there is none), and its
 * result is handed back.
 */
package com.melrorix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class CordovaHost {
    private static final long TIMEOUT_MILLIS = 60000;

    public final DroidGap droidGap = Robolectric.buildActivity(DroidGap.class).setup().get();
    /** Each result, returned or sent to a callback, in order. */
    public final List<PluginResult> results = new ArrayList<>();
    /** The dialogs that the host answered. */
    public final List<Dialog> dialogs = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<File> images;
    private final String password;

    public CordovaHost(List<File> images, String password) {
        this.images = images;
        this.password = password;
        droidGap.webApp = this::print;
    }

    public PluginResult execute(String pluginName, String action, JSONArray args, String callbackId)
            throws Exception {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            plugin = (Plugin) Class.forName("com.melrorix.phonegap.plugin." + pluginName)
                    .getDeclaredConstructor().newInstance();
            plugin.setContext(droidGap);
            plugins.put(pluginName, plugin);
        }
        PluginResult result = plugin.execute(action, args, callbackId);
        print(callbackId, result);
        runMainLoop(500);
        ShadowActivity.IntentForResult started = shadowOf(droidGap).getNextStartedActivityForResult();
        if (started != null)
            runForResult(started.intent);
        return result;
    }

    private void print(String callbackId, PluginResult result) {
        results.add(result);
        System.out.println(callbackId + " " + result.getStatus() + " " + result.getMessage());
    }

    /** Runs what other threads post to the main thread, for the given time. */
    public static void runMainLoop(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private void runForResult(Intent intent) throws Exception {
        CameraDevice.scene = images.isEmpty() ? null : images.get(0);
        ResolveInfo info = droidGap.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
        Activity activity = controller.get();
        createSurfaces(activity.getWindow().getDecorView());
        CameraDevice camera = CameraDevice.opened;
        int shown = 0;
        for (long end = System.currentTimeMillis() + TIMEOUT_MILLIS; !activity.isFinishing()
                && System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idle();
            answerDialog();
            if (shown < images.size()) {
                if (camera.showFrame(frame(images.get(shown), camera)))
                    shown++;
            } else if (camera.isWaiting()) {
                activity.onBackPressed();
            }
        }
        runMainLoop(50);
        controller.pause().stop().destroy();
        shadowOf(droidGap).receiveResult(intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    /** The display creates the surface of each SurfaceView. */
    private static void createSurfaces(View view) {
        for (SurfaceView surfaceView : views(view, SurfaceView.class))
            new ArrayList<>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())
                    .forEach(callback -> callback.surfaceCreated(surfaceView.getHolder()));
    }

    /** The views of the type in the tree under view, in order. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Types the password into a new dialog and presses OK, or presses Cancel without one. */
    private void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing() || dialogs.contains(dialog))
            return;
        dialogs.add(dialog);
        AlertDialog alert = (AlertDialog) dialog;
        View window = alert.getWindow().getDecorView();
        // the dialog belongs to the thread that showed it: the user's input arrives there
        window.post(() -> {
            if (password != null) {
                views(window, EditText.class).get(0).setText(password);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        });
    }

    /** The image as an NV21 preview frame. */
    static byte[] frame(File file, CameraDevice camera) throws Exception {
        android.hardware.Camera.Size size = camera.previewSize();
        int width = size.width, height = size.height;
        BufferedImage rgb = view(file, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = rgb.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                nv21[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + y / 2 * width + x;
                    nv21[chroma] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    nv21[chroma + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return nv21;
    }

    /** The image, centred on white and shrunk to fit where needed. */
    static BufferedImage view(File file, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(file);
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        double scale = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
        graphics.dispose();
        return rgb;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
