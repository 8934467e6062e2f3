/*
 * Fills the summaries of the information preferences and shows the bundled license texts on
 * request. The owning screen puts Preference objects into the public mPreferences table under
 * fixed keys and then calls load(), which sets a summary for each key present and skips absent
 * ones. A click on the entry keyed externalLibary posts the context to a static Handler. The
 * Handler reads the raw notices resource, appends the Google Play services license text, and shows
 * both as HTML in a WebView inside a dialog.
 */
package de.belmeza.yellowtimemanager.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.app.HardwareInformation;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.communication.HttpCommunication;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class InformationController implements OnPreferenceClickListener {
	
	private static final String TAG = "InformationController";

	private Context mContext;

	public Hashtable<String,Preference> mPreferences;

	/**
	 * Static handler tied to the looper of the thread that first initializes this class; the
	 * context to use arrives in msg.obj and has to be able to host an AlertDialog.
	 */
	private static Handler licenseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				Context c = (Context)msg.obj;
				
				InputStream is = c.getResources().openRawResource(R.raw.notices);
				
				// Read the raw resource byte by byte into a buffer.
				BufferedInputStream bis = new BufferedInputStream(is);
				// The buffer starts at 50 bytes and grows as needed, while the resource is read
				// one byte at a time until read() returns -1.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				
				while (true) {
					current = bis.read();
					
					if (current == -1) {
						break;
					}
					
					baf.append((byte) current);
				}
				bis.close();
				// Convert the Bytes read to a String.
				byte[] myData = baf.toByteArray();
				
				// The bytes are decoded with the platform default charset.
				String dataInString = new String(myData);
				// Each "\n\r" sequence in the Play services license text becomes an HTML break
				// before the text is added as its own paragraph.
				String googleMaps = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(c).replace("\n\r", "</br>");
				
				dataInString += "<p><strong>Google Maps</strong></p>";
				dataInString += "<p>"+googleMaps+"</p>";
		    	
		    	WebView wv = new WebView(c);
		    	// The HTML is URL-encoded so loadData treats characters such as # and % literally.
		    	// URLEncoder turns spaces into +, and these are changed back to spaces, while a
		    	// real + stays encoded as %2B.
		    	wv.loadData(URLEncoder.encode(dataInString, Charset.defaultCharset().name()).replaceAll("\\+"," "),"text/html", "utf-8");
		    	
		    	new AlertDialog.Builder(c)
		    	.setTitle("Lizenzen")
		    	.setView(wv)
		    	.setCancelable(false)
		    	.setPositiveButton(android.R.string.ok, null)
		    	.show();
				
			}
			catch(Exception e) {
				// Any failure while reading or displaying is only logged, so no dialog appears.
				if (Logger.get().isEnabled()) {
					Logger.get().a(TAG, "handleMessage()", e);
				}
			}
		}
	};
	
	/**
	 * Starts with an empty table, so load() changes nothing until the caller adds preferences.
	 */
	public InformationController(Context context) {
		mContext = context;
		mPreferences = new Hashtable<String,Preference>();
	}
	
	public void load() {
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "load()");
		}
		
		if (mPreferences.containsKey("username")) {
			mPreferences.get("username").setSummary(getUsername());
		}
		
		if (mPreferences.containsKey("version")) {
			mPreferences.get("version").setSummary(HardwareInformation.getApplicationVersion());
		}
		
		if (mPreferences.containsKey("platform")) {
			mPreferences.get("platform").setSummary(HardwareInformation.getPlattform());
		}
		
		if (mPreferences.containsKey("device")) {
			mPreferences.get("device").setSummary(HardwareInformation.getDeviceName());
		}
		
		if (mPreferences.containsKey("imei")) {
			mPreferences.get("imei").setSummary(YellowTimeManagerApplication.imei);
		}
		
		if (mPreferences.containsKey("gprs")) {
			mPreferences.get("gprs").setSummary(getGprsState());
		}
		
		if (mPreferences.containsKey("gps")) {
			mPreferences.get("gps").setSummary(getGpsState());
		}
		
		if (mPreferences.containsKey("externalLibary")) {
			mPreferences.get("externalLibary").setSummary(R.string.pref_information_external_libary_sumary);
		}
	}
	
	/**
	 * Builds "username (key_number)", e.g. username user1 with key 42 gives "user1 (42)". An empty
	 * username yields a localized placeholder, and any exception yields an empty string.
	 */
	private String getUsername() {
		String s = "";
		
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String username = sharedPref.getString("username","");
			String key = sharedPref.getString("key_number","");
			
			if (username.equals("")) {
				s = mContext.getString(R.string.pref_information_username_summary_no_username);
			}
			else {
				s += username;
				s += " ("+key+")";
			}
		}
		catch(Exception e) {
			s = "";
		}
		
		return s;
	}
	
	private String getGprsState() {
		// Turns the HttpCommunication availability check into the localized enabled or disabled
		// text.
		return (HttpCommunication.getInstance().isGprsAvailable(mContext) ? mContext.getString(R.string.pref_information_enabled) : mContext.getString(R.string.pref_information_disabled));
	}
	
	/**
	 * Reports only whether the GPS provider is switched on, not whether a fix exists; any
	 * exception counts as disabled.
	 */
	private String getGpsState() {
		try {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return mContext.getString(R.string.pref_information_enabled);
			}
		}
		catch(Exception e) {
			// ignoriert, GPS gilt dann als deaktiviert
		}
		
		return mContext.getString(R.string.pref_information_disabled);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The dialog is built later, when the handler processes the message, not inside this click
		// callback.
		if (preference.getKey().equals("externalLibary")) {
			Message msg = Message.obtain();
			msg.obj = mContext;
			
			licenseHandler.sendMessage(msg);
		}
		
		// Returning false leaves the click to the default preference handling.
		return false;
	}
	
}
