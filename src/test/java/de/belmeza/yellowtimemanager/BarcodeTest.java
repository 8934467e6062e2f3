/*
 * Drives the scan flow from end to end. setUp opens the project number screen, presses its scan
 * button and captures the intent started for a result. Each test then runs BarScannerActivity with
 * that intent under a camera shadow and hands the scanner's result back to the project screen by
 * hand. PhoneCamera replaces Camera.open, so a test can force an opening failure and reach the
 * opened camera, whose preview callback the tests feed with synthetic frames.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.belmeza.yellowtimemanager.activities.ProjectNumberActivity;
import de.belmeza.yellowtimemanager.barcode.BarScannerActivity;
import de.belmeza.yellowtimemanager.barcode.BarcodeConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The project number scanned from a barcode with the camera. */
@RunWith(AppTestRunner.class)
@Config(shadows = BarcodeTest.PhoneCamera.class)
public class BarcodeTest {
	private ProjectNumberActivity project;
	private Intent scan;

	/** The phone's camera: it may fail to open, and it keeps the camera it opened. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		/**
		 * These are statics and outlive a test, so setUp resets broken; opened holds the camera
		 * most recently returned by open.
		 */
		static boolean broken;
		static Camera opened;

		@Implementation
		protected static Camera open() {
			// The exception reaches BarScannerActivity.onResume, whose catch cancels the activity
			// with the error text.
			if (broken) throw new RuntimeException("Fail to connect to camera service");
			return opened = ShadowCamera.open(0);
		}
	}

	@Before
	public void setUp() throws Exception {
		// The app state is rewound, with a fixed IMEI, before any activity is built.
		AppFixture.start("352846070055443");
		PhoneCamera.broken = false;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectNumberActivity.class)
				.putExtra("projectlabel", "Projekt Beginn").putExtra("projecttag", "ZE01-B-")
				.putExtra("personalkey", "4711").putExtra("personalname", "Max Mustermann");
		project = Robolectric.buildActivity(ProjectNumberActivity.class, intent).setup().get();
		// The click must start BarScannerActivity for a result. The captured intent is reused
		// later as the request for receiveResult.
		project.findViewById(android.R.id.button1).performClick();
		scan = shadowOf(project).getNextStartedActivityForResult().intent;
		assertEquals(BarScannerActivity.class.getName(), scan.getComponent().getClassName());
	}

	/** A preview frame (NV21) whose brightness shows the given QR code, or nothing. */
	private static byte[] frame(Camera.Size size, String text) throws Exception {
		// An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes,
		// hence the factor 3/2. Example: 640x480 gives 460800 bytes, of which 307200 are
		// luminance. Only the luminance plane is filled, since the scanner reads nothing else.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A new BitMatrix has every module unset, which produces an all-white frame with no code.
		BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			// Set modules become dark (0) and unset ones bright (255, stored as byte -1).
			for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		}
		return frame;
	}

	@Test
	public void scannedCodeFillsTheProjectNumber() throws Exception {
		BarScannerActivity scanner = Robolectric.buildActivity(BarScannerActivity.class, scan).setup().get();
		Camera.Size size = PhoneCamera.opened.getParameters().getPreviewSize();

		// A blank frame makes the reader throw, which the scanner ignores, so it keeps running.
		shadowOf(PhoneCamera.opened).invokePreviewCallback(frame(size, null));
		assertFalse(scanner.isFinishing());
		shadowOf(PhoneCamera.opened).invokePreviewCallback(frame(size, "P-4711/B"));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra(BarcodeConstants.SCAN_RESULT_TYPE));

		// Robolectric does not pass results between the two activities, so the result is delivered
		// to the project screen with the original request intent.
		shadowOf(project).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("P-4711/B", ((TextView) project.findViewById(R.id.editTextProject)).getText().toString());
	}

	@Test
	public void cameraFailureIsShownAsAToast() {
		// broken is set before building, so the failure happens in onResume during setup().
		PhoneCamera.broken = true;
		BarScannerActivity scanner = Robolectric.buildActivity(BarScannerActivity.class, scan).setup().get();

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		shadowOf(project).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The toast shows the ERROR_INFO text from onResume unchanged, and the project field stays
		// empty.
		assertEquals("Die Kamera konnte nicht geöffnet werden.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) project.findViewById(R.id.editTextProject)).getText().toString());
	}
}
