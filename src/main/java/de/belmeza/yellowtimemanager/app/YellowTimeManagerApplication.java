/*
 * Sets up process-wide state when the application starts: crash reporting, time-limited logging,
 * the device identifier, the app version and the driver identity. These values are published in
 * public static fields that other code reads. onCreate runs these steps in a fixed order and then
 * attaches the identifier and driver to crash reports. Afterwards the driver fields stay in sync
 * through the preference listener, which watches the same keys that ConfigurationManager.User
 * writes.
 */
package de.belmeza.yellowtimemanager.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.logger.FileAppender;
import de.belmeza.yellowtimemanager.logger.LogCatAppender;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "",
		formUri = "https://map.timetracking.example/throw_error.php?sender=acra",
		formUriBasicAuthLogin="",
		formUriBasicAuthPassword="",
		logcatArguments = { "-t", "200", "-v", "time"},
		logcatFilterByPid = true,
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text
)
public class YellowTimeManagerApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	// Assigned in onCreate and null before that, so static callers such as ConfigurationManager's
	// field initializer depend on onCreate having run.
	private static Context context;
	private static SharedPreferences preferences;
	
	public static boolean registerState = false;
	public static String driverKey;
	public static String driverName;
	public static String imei;
	// The base-62 form of imei, left-padded with '0' to at least nine characters; empty when the
	// identifier could not be read or parsed.
	public static String cryptedImei;
	public static String version;
	public static int versionCode;
	
	@Override
    public void onCreate()
    {
		super.onCreate();
		
		ACRA.init(this);
		
		// Must come before setUser, because touching ConfigurationManager.User loads
		// ConfigurationManager, whose static preferences field is built from getAppContext().
		YellowTimeManagerApplication.context = getApplicationContext();	
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		// Configured before the setters below so that their debug calls are written when logging
		// is on.
		setLogging();
		
		setImei(context);
		setVersion();
		setUser();
    
        // Runs after the setters so the reports carry the values just loaded; the driver fields
        // may still be null if setUser failed.
        ACRA.getErrorReporter().putCustomData("IMEI", YellowTimeManagerApplication.imei);
        ACRA.getErrorReporter().putCustomData("DRIVER", driverName + "(" + driverKey + ")");
        ACRA.getErrorReporter().putCustomData("YFLOG", Logger.get().isEnabled().toString());
    }
	
	// Copies source to dest in 1024-byte chunks, overwriting dest rather than appending to it, and
	// returns false when opening, reading, writing or closing throws an IOException.
	public static boolean copyFile(File source_f, File dest_f) {
		BufferedInputStream ois = null;
		BufferedOutputStream oos = null;
		boolean success = false;
		
		try {
		      ois = new BufferedInputStream(new FileInputStream(source_f));
		      oos = new BufferedOutputStream(new FileOutputStream(dest_f, false));

		      byte[] buf = new byte[1024];
		      int len = ois.read(buf);
		      while(len != -1) {
		         oos.write(buf, 0, len);
		         len = ois.read(buf);
		      }
		} 
		catch(IOException e) {
			return false;
		}
		finally {
		   try {
		      if(ois != null) ois.close();
		      if(oos != null) oos.close();
		     success = true;
		   } catch(IOException e) {
			   return false;
		   }
		}
		return success;
	}
    
	public static Context getAppContext() {
        return YellowTimeManagerApplication.context;
    }
	
	// Logging stays off unless log_timeout holds a future time in epoch milliseconds, so with the
	// default of 0 it is never enabled; when active, output goes to both logcat and a file at the
	// stored level, which defaults to 100.
	private void setLogging() {
		int level = preferences.getInt("log_level", 100);
		Long timeout = preferences.getLong("log_timeout", 0);
		
		if(System.currentTimeMillis() <= timeout) {
			Logger.get().addAppender(new LogCatAppender());
			Logger.get().addAppender(new FileAppender());
			Logger.get().setLogLevelAll(level);

			if(Logger.get().isEnabled())
				Logger.get().v("TimeManager", "setLogging() Log enabled");
		}
	}
	
	public static void setImei(Context appContext) {
		if(Logger.get().isEnabled())
			Logger.get().d("TimeManager", "setImei()");
		
		try {
			long limei;
			int rest;
			String encodeBaseStr = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
			String imeiString ="";
			String crypted ="";
			
			TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			imeiString = tm.getDeviceId();
			
			// Parses the device id as a decimal number and re-encodes it in base 62 by prepending
			// one character per remainder. For example, 62 gives remainder 0 and then 1, which
			// makes "10", padded to "000000010".
			limei = Long.parseLong(imeiString);
			do {
				rest = (int) (limei % encodeBaseStr.length());
				crypted = encodeBaseStr.substring(rest, rest + 1) + crypted;
				limei /= encodeBaseStr.length();
			} while( limei != 0);
			
			while(crypted.length() < 9)
				crypted = "0" + crypted;
			
			imei = imeiString;
			cryptedImei = crypted;
		}
		catch(Exception e) {
			if(Logger.get().isEnabled())
				Logger.get().a("TimeManager", "setCryptedImei()", e);
			
			cryptedImei = "";
			imei = "";
		}
	}
	
	private void setVersion() {
		if(Logger.get().isEnabled())
			Logger.get().d("TimeManager", "setVersion()");
		
		try {
			PackageManager manager = getAppContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					getAppContext().getPackageName(), 0);
			
	        version = info.versionName;
	        versionCode = info.versionCode;
		}
		catch(Exception e) {
			if(Logger.get().isEnabled())
				Logger.get().a("TimeManager", "setVersion()", e);
			
			// An empty name and code 0 mean the package info could not be read.
			version = "";
			versionCode = 0;
		}
	}
	
	private void setUser() {
		if(Logger.get().isEnabled())
			Logger.get().d("TimeManager", "setUser()");
		
		try {
			ConfigurationManager.User user = ConfigurationManager.User.getUser(); 
					
			driverKey = user.KeyNumber;
			driverName = user.Username;
		}
		catch(Exception e) {
			if(Logger.get().isEnabled())
				Logger.get().a("TimeManager", "setUser()", e);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(Logger.get().isEnabled())
			Logger.get().d("FleetApp", "onSharedPreferenceChanged() " + key);
		
		// Keeps the static driver fields current when the preferences written by
		// ConfigurationManager.User change; other keys are ignored, and a removed key reads as an
		// empty string.
		if(key.equals("key_number"))
			YellowTimeManagerApplication.driverKey = sharedPreferences.getString(key, "");
		else if(key.equals("username"))
			YellowTimeManagerApplication.driverName = sharedPreferences.getString(key, "");
		
	}
}
