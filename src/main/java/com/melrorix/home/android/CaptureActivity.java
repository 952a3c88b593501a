/*
 * Shows the camera preview and runs the scan loop around it. Once the activity is resumed and the
 * preview surface exists, initCamera opens the camera, starts a DecodeThread and asks for a
 * picture. After that, each start_preview_decode or decode_failed message that reaches
 * getHandler() makes the main-thread handler request one more preview frame for the decode
 * thread's handler. onPause undoes all of this in order: it quits and joins the decode thread,
 * drops pending requests, and then stops and releases the camera. The state shared between these
 * steps lives in the CameraManager singleton that onCreate sets up.
 */
package com.melrorix.home.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melrorix.home.R;
import com.melrorix.home.android.camera.CameraManager;

import java.util.concurrent.CountDownLatch;

/**
 * The scanner screen: shows the camera preview and has DecodeHandler, on a decode thread of its
 * own, read preview frames until one holds a code.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CaptureActivity";

	/**
	 * Null while no camera is open and again after onPause, so the handler can tell that frame
	 * requests must stop.
	 */
	private DecodeThread decodeThread;
	/**
	 * True between surfaceCreated and surfaceDestroyed. If the surface survives a pause, onResume
	 * can open the camera at once instead of waiting for the callback.
	 */
	private boolean hasSurface;

	/** Asks the camera for the next preview frame for the decode thread. */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			// A message that arrives after onPause has cleared decodeThread is dropped here, so it
			// never asks a closed camera for a frame.
			if ((message.what == R.id.start_preview_decode || message.what == R.id.decode_failed)
					&& decodeThread != null) {
				// requestPicture marks the preview as stopped, and requestPreviewFrame does
				// nothing unless it is previewing, so the preview is restarted first. When it is
				// already running this call does nothing.
				CameraManager.get().startPreview();
				// getHandler blocks until the decode thread has created its handler.
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// init keeps the first instance, so a recreated activity reuses the same CameraManager and
		// whatever camera state it holds.
		CameraManager.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface)
			initCamera(holder);
		else
			holder.addCallback(this);
	}

	@Override
	protected void onPause() {
		if (decodeThread != null) {
			// The decode thread is told to quit and is waited for before the camera is closed
			// below.
			Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored, because the wait was cut short.
				Thread.currentThread().interrupt();
			}
			decodeThread = null;
		}
		// Requests already queued are removed, so none of them reaches the camera after
		// closeDriver.
		handler.removeMessages(R.id.start_preview_decode);
		handler.removeMessages(R.id.decode_failed);
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
		// When no surface was ever created, the callback is removed so a late surfaceCreated
		// cannot open the camera while paused. onResume adds the callback again.
		if (!hasSurface)
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// openDriver throws when Camera.open gives null. In that case no preview and no decode
			// thread are started.
			CameraManager.get().openDriver(holder);
		} catch (Exception e) {
			Log.w(TAG, "Camera cannot be opened", e);
			return;
		}
		CameraManager.get().startPreview();
		// The thread starts after startPreview because requestPicture acts only while previewing
		// is true.
		decodeThread = new DecodeThread();
		decodeThread.start();
		// DecodeHandler answers the picture by asking for preview decoding.
		CameraManager.get().requestPicture(decodeThread.getHandler(), R.id.decode_picture);
	}

	/**
	 * The guard makes only the first surfaceCreated since the last surfaceDestroyed open the
	 * camera.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** The looper thread that DecodeHandler runs on. */
	private final class DecodeThread extends Thread {
		/**
		 * The handler has to be created on this thread, so getHandler waits on the latch until run
		 * has made it.
		 */
		private final CountDownLatch handlerInit = new CountDownLatch(1);
		private Handler decodeHandler;

		Handler getHandler() {
			try {
				handlerInit.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return decodeHandler;
		}

		@Override
		public void run() {
			// prepare gives this thread a looper before the handler is built. loop then blocks,
			// running its messages.
			Looper.prepare();
			decodeHandler = new DecodeHandler(CaptureActivity.this);
			handlerInit.countDown();
			Looper.loop();
		}
	}
}
