// Stand-in for Google Play services (not served for this API): only the call the app makes.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	/**
	 * The licence note shown for the map; the stand-in's map is plain text.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Kartenanzeige: Platzhalter ohne Kartendaten (Stand-in für Google Maps).";
	}
}
