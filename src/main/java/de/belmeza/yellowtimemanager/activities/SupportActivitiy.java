/*
 * Shows the support screen. Before Honeycomb it uses the legacy preference API with a
 * SupportController; otherwise it uses a SupportFragment. On the legacy path, four log- and
 * support-related preferences are put into the controller's table and loaded, then wired to it:
 * three as click listeners and logfile_change_level as a change listener. As on the other screens,
 * GPS updates are requested in onResume and removed in onStop, and the location callbacks ignore
 * them.
 */
package de.belmeza.yellowtimemanager.activities;

import android.annotation.TargetApi;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.fragments.SupportFragment;
import de.belmeza.yellowtimemanager.logger.Logger;

public class SupportActivitiy extends SherlockPreferenceActivity implements LocationListener {

	private static final String 		TAG = "Support";
	private LocationManager 			mLocationManager;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		// Setup the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Can be null when the service is missing, in which case onResume and onStop skip all
		// location work.
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) onCreatePreferenceActivity();
		else onCreatePreferenceFragment();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	// Up closes the screen, and the superclass still receives the item.
		    	finish();
		        break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onResume()");
		
		if (mLocationManager != null) {
			try {
				// Requests GPS updates every 1000 ms with no distance threshold. A failure is
				// logged and otherwise ignored.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			}
			catch (Exception e) {
				if (Logger.get().isEnabled()) Logger.get().a(TAG, "onResume()", e);
			}
		}			
	}
	
	@Override
	protected void onStop() {	
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onStop()");
		
		if (mLocationManager != null) {
			try {
				// Removed before super.onStop, so no location callbacks reach the activity once it
				// is hidden.
				mLocationManager.removeUpdates(this);
			}
			catch (Exception e) {
				if (Logger.get().isEnabled()) Logger.get().a(TAG, "onStop()", e);
			}
		}
		
		super.onStop();
	}
	
	private void onCreatePreferenceActivity() {
		addPreferencesFromResource(R.xml.pref_support);

		// The controller is held in a local variable, so after this method returns it is reachable
		// only through the listeners attached below.
		SupportController supportController = new SupportController(this);
   	supportController.mPreferences.put("logfile_send",			 	  		findPreference("logfile_send"));
    	supportController.mPreferences.put("logfile_delete",	 				findPreference("logfile_delete"));
    	supportController.mPreferences.put("activate_support",	 	  		findPreference("activate_support"));
    	supportController.mPreferences.put("logfile_change_level", 				findPreference("logfile_change_level"));
   	// load() runs after all four entries are in the table and before any listener is attached.
   	supportController.load();
   	if (supportController.mPreferences.containsKey("logfile_send")) supportController.mPreferences.get("logfile_send").setOnPreferenceClickListener(supportController);
   	if (supportController.mPreferences.containsKey("logfile_delete")) supportController.mPreferences.get("logfile_delete").setOnPreferenceClickListener(supportController);  		
   	if (supportController.mPreferences.containsKey("activate_support")) supportController.mPreferences.get("activate_support").setOnPreferenceClickListener(supportController);
   	// This preference gets a change listener rather than a click listener. The controller
   	// therefore sees the new value before it is stored and decides through its return value
   	// whether it is kept.
   	if (supportController.mPreferences.containsKey("logfile_change_level")) supportController.mPreferences.get("logfile_change_level").setOnPreferenceChangeListener(supportController);	
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void onCreatePreferenceFragment(){
    	// Uses the platform fragment manager rather than the support one, placing the fragment
    	// directly into android.R.id.content.
    	getFragmentManager().beginTransaction().replace(android.R.id.content, new SupportFragment()).commit();
    }

	@Override
	public void onLocationChanged(Location location) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
}
