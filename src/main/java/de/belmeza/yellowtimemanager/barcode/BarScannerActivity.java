/*
 * Opens the camera in onResume and releases it in onPause. The preview is bound to the SurfaceView
 * once both the camera and the surface holder exist, whichever of the two arrives first. Each
 * preview frame is read as luminance and passed to the ZXing reader. The first successful decode
 * ends the activity with RESULT_OK, and frames that fail to decode are ignored. mHolder follows
 * the surface's lifetime, so the camera is only ever given a surface that currently exists.
 */
package de.belmeza.yellowtimemanager.barcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import de.belmeza.yellowtimemanager.logger.Logger;

/**
 * Shows the camera preview and decodes its frames until a barcode is found. The result is
 * returned with SCAN_RESULT and SCAN_RESULT_TYPE; a camera failure cancels with ERROR_INFO.
 */
public class BarScannerActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final String TAG = "BarScanner";

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private MultiFormatReader mReader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			mCamera = Camera.open();
			mCamera.setPreviewCallback(this);
			// On the first resume the surface may not exist yet. In that case surfaceCreated sets
			// the preview display later.
			if (mHolder != null) mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		}
		catch (Exception e) {
			// Any failure here, including Camera.open throwing when no camera is available,
			// cancels the activity and passes an error text the caller can show.
			if (Logger.get().isEnabled()) Logger.get().a(TAG, "onResume()", e);
			
			Intent data = new Intent();
			data.putExtra(BarcodeConstants.ERROR_INFO, "Die Kamera konnte nicht geöffnet werden.");
			setResult(RESULT_CANCELED, data);
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is removed before stopPreview and release, so that onPreviewFrame does
			// not run against a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the Y plane at the start of the NV21 buffer is read: an unmirrored crop from (0,0)
		// that covers the whole preview size.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		
		try {
			// decodeWithState reuses the hints already set on the reader. The finally block resets
			// per-decode state after every frame, whether the decode succeeded or failed.
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			
			Intent intent = new Intent();
			intent.putExtra(BarcodeConstants.SCAN_RESULT, result.getText());
			intent.putExtra(BarcodeConstants.SCAN_RESULT_TYPE, result.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
		catch (ReaderException e) {
			// no barcode in this frame, wait for the next one
		}
		finally {
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		
		try {
			// This completes the binding when onResume opened the camera before the surface
			// existed.
			if (mCamera != null) mCamera.setPreviewDisplay(holder);
		}
		catch (Exception e) {
			if (Logger.get().isEnabled()) Logger.get().a(TAG, "surfaceCreated()", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}
}
