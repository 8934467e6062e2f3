/*
 * Shows read-only app, device and connectivity details as a preference screen. Below API 11 it
 * inflates pref_information itself and passes the found preferences to an InformationController,
 * which fills their summaries and handles clicks on the license entry. From API 11 on it puts an
 * InformationFragment into the content view instead. While resumed it registers itself for GPS
 * updates, ignores every callback, and removes the registration in onStop.
 */
package de.belmeza.yellowtimemanager.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.fragments.InformationFragment;
import de.belmeza.yellowtimemanager.logger.Logger;

public class InformationActivity extends SherlockPreferenceActivity implements LocationListener {

	private static final String TAG = "Information";

	private LocationManager mLocationManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "onCreate()");
		}
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// Preference fragments exist only from Honeycomb (API 11), so older devices use the
		// deprecated activity-based preference API.
		if (Build.VERSION.SDK_INT < 11) {
			onCreatePreferenceActivity();
		} else {
			onCreatePreferenceFragment();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "onResume()");
		}
		
		if (mLocationManager != null) {
			try {
				// Asks for GPS updates every 1000 ms with no minimum distance; exceptions, such as
				// an unknown provider or a missing permission, are only logged and the screen
				// stays usable.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			}
			catch(Exception e) {
				if (Logger.get().isEnabled()) {
					Logger.get().a(TAG, "onResume()", e);
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "onStop()");
		}
		
		// Updates are removed in onStop, not onPause, so the listener stays registered while the
		// activity is paused but still visible.
		if (mLocationManager != null) {
			try {
				mLocationManager.removeUpdates(this);
			}
			catch(Exception e) {
				if (Logger.get().isEnabled()) {
					Logger.get().a(TAG, "onStop()", e);
				}
			}
		}
		
		super.onStop();
	}
	
	@SuppressWarnings("deprecation")
	private void onCreatePreferenceActivity() {
		this.addPreferencesFromResource(R.xml.pref_information);
		
		// Keys must be put into mPreferences before load(), which fills summaries only for keys
		// that are present.
		final InformationController controller = new InformationController(this);
		
		controller.mPreferences.put("username", this.findPreference("username"));
		controller.mPreferences.put("version", this.findPreference("version"));
		controller.mPreferences.put("platform", this.findPreference("platform"));
		controller.mPreferences.put("device", this.findPreference("device"));
		controller.mPreferences.put("imei", this.findPreference("imei"));
		controller.mPreferences.put("gprs", this.findPreference("gprs"));
		controller.mPreferences.put("gps", this.findPreference("gps"));
		controller.mPreferences.put("externalLibary", this.findPreference("externalLibary"));
		
		controller.load();
		
		// Only the license entry gets the click listener; the controller opens the license dialog
		// for it.
		if (controller.mPreferences.containsKey("externalLibary")) {
			controller.mPreferences.get("externalLibary").setOnPreferenceClickListener(controller);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void onCreatePreferenceFragment() {
		// The fragment replaces the whole root content view of the activity.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new InformationFragment()).commit();
	}

	/**
	 * Location data delivered to these four callbacks is discarded; nothing on this screen reads
	 * it.
	 */
	@Override
	public void onLocationChanged(Location location) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

}
