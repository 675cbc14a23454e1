package com.melvovio.app.views.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview of the scanner screens. Each preview frame is decoded with zxing core until a
 * code is read; that code goes to the ResultHandler and the preview stops until startCamera is
 * called again. A tap focuses the camera.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	private final MultiFormatReader reader = new MultiFormatReader();
	private final SurfaceView preview;
	private Camera camera;
	private ResultHandler resultHandler;
	private boolean autoFocus;
	private boolean flash;

	public ZXingScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		preview = new SurfaceView(context);
		preview.getHolder().addCallback(this);
		addView(preview);
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
	}

	/** Opens the camera if needed and scans the next frames; without a camera (or its permission) nothing is scanned. */
	public void startCamera() {
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				return;
			}
			if (camera == null)
				return;
			setFlash(flash);
			surfaceCreated(preview.getHolder());
		}
		camera.setOneShotPreviewCallback(this);
		camera.startPreview();
		if (autoFocus)
			focus();
	}

	public void stopCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public boolean getFlash() {
		return flash;
	}

	public void setFlash(boolean flash) {
		this.flash = flash;
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
		if (result == null) {
			cam.setOneShotPreviewCallback(this);
		} else {
			cam.stopPreview();
			if (resultHandler != null)
				resultHandler.handleResult(result);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			focus();
		return true;
	}

	private void focus() {
		try {
			if (camera != null)
				camera.autoFocus(null);
		} catch (RuntimeException e) {
			// the camera has no auto focus
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null)
				camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// the preview stays black; frames are still scanned
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
