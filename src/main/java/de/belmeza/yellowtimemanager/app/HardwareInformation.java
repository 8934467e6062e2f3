/*
 * Collects device name, app version and platform text from Build and the application class;
 * getDeviceName runs its parts through capitalize.
 */
package de.belmeza.yellowtimemanager.app;

import android.os.Build;

/**
 * Device and application details as they are shown on the information screen and sent with a
 * device registration.
 */
public class HardwareInformation {

	/**
	 * Manufacturer and model. startsWith is case-sensitive. With manufacturer "acme" and model
	 * "X1", the result is "Acme X1". A model that already starts with the manufacturer name is
	 * used alone.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		if (model.startsWith(manufacturer)) return capitalize(model);
		
		return capitalize(manufacturer) + " " + model;
	}
	
	public static String getApplicationVersion() {
		// This reads the application's static version field each time it is called.
		return YellowTimeManagerApplication.version;
	}
	
	public static String getPlattform() {
		// The result is "Android " followed by the release string of the running OS.
		return "Android " + Build.VERSION.RELEASE;
	}
	
	private static String capitalize(String s) {
		// Only the first character is changed. Null and empty input both give "".
		if (s == null || s.length() == 0) return "";
		
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) return s;
		else return Character.toUpperCase(first) + s.substring(1);
	}
}
