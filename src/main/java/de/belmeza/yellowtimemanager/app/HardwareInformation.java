package de.belmeza.yellowtimemanager.app;

import android.os.Build;

/**
 * Device and application details as they are shown on the information screen and sent with a
 * device registration.
 */
public class HardwareInformation {

	/**
	 * Manufacturer and model, e.g. "Acme X1"; a model that already starts with the manufacturer
	 * name is used alone.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		if (model.startsWith(manufacturer)) return capitalize(model);
		
		return capitalize(manufacturer) + " " + model;
	}
	
	public static String getApplicationVersion() {
		return YellowTimeManagerApplication.version;
	}
	
	public static String getPlattform() {
		return "Android " + Build.VERSION.RELEASE;
	}
	
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) return "";
		
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
