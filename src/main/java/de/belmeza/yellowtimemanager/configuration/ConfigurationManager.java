/*
 * Stores app settings in the default shared preferences: the GPS interval for time records and the
 * driver's key number and name. The static preferences field is filled when the class loads, so
 * loading must happen after the application's onCreate has set the context. Writes use commit,
 * which saves synchronously.
 */
package de.belmeza.yellowtimemanager.configuration;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;

public class ConfigurationManager {
	private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
			YellowTimeManagerApplication.getAppContext());
	
	public static class Gps {
		private final static String KEY_INTERVAL_MINUTES = "cfg_gps_interval_minutes";
		
		/**
		 * Set the GPS interval for time records in minutes.
		 * @param minutes interval in minutes
		 */
		public static void setIntervalMinutes(int minutes) { 
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(KEY_INTERVAL_MINUTES, minutes);
			editor.commit();
		}
		
		public static int getIntervalMinutes() {
			// Returns 0 when the interval was never set.
			return preferences.getInt(KEY_INTERVAL_MINUTES, 0);
		}
	}

	static public class User {
		private final static String KEY_NUMBER = "key_number";
		private final static String USERNAME ="username";
		
		public String Username;
		public String KeyNumber;
		
		/**
		 * Writes both fields in one commit, after which YellowTimeManagerApplication's listener
		 * updates its static driver fields.
		 */
		public static void setUser(User user) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_NUMBER, user.KeyNumber);
			editor.putString(USERNAME, user.Username);
			editor.commit();
		}
		
		public static void setUser(String userKey, String userName) {
			User user = new User();
			
			user.KeyNumber = userKey;
			user.Username = userName;
			
			setUser(user);
		}
		
		public static User getUser() {
			User user = new User();
			
			// Unset values come back as empty strings, never null.
			user.KeyNumber = preferences.getString(KEY_NUMBER, "");
			user.Username = preferences.getString(USERNAME, "");
			
			return user;
		}
		
		@Override
		public String toString() {
			return  "[Key=" + KeyNumber + ",Name=" + Username + "]";
		}
	}
}
