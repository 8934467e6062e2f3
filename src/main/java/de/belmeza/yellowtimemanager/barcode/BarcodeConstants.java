/*
 * String keys that name the error info, scan result, result type and scan modes of a barcode scan.
 */
package de.belmeza.yellowtimemanager.barcode;

public interface BarcodeConstants {
	public final static String ERROR_INFO = "ERROR_INFO";
	public final static String SCAN_RESULT = "SCAN_RESULT";
	public final static String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	public final static String SCAN_MODES = "SCAN_MODES";
}
