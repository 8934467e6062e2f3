/*
 * Shows a ProjectTimeFragment as the whole content view under an action bar with the up arrow
 * enabled. While the screen is between onResume and onStop, it also keeps GPS updates requested.
 * The location callbacks are empty, so the fixes themselves are never used here.
 */
package de.belmeza.yellowtimemanager.activities;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.belmeza.yellowtimemanager.fragments.ProjectTimeFragment;
import de.belmeza.yellowtimemanager.logger.Logger;

public class ProjectNumberActivity extends SherlockFragmentActivity implements LocationListener {

	private static final String 		TAG = "ProjectNumber";
	private LocationManager 			mLocationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		// Setup the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Can be null if the service is unavailable, which is why onResume and onStop check it
		// before use.
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ProjectTimeFragment()).commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onResume()");
		
		if (mLocationManager != null) {
			try {
				// Asks for GPS fixes at most every 1000 ms with no minimum distance. Any failure,
				// such as a missing provider, is logged, and the screen keeps working without
				// updates.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			}
			catch (Exception e) {
				if (Logger.get().isEnabled())Logger.get().a(TAG, "onResume()", e);
			}
		}			
	}
	
	@Override
	protected void onStop() {	
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onStop()");
			
		if (mLocationManager != null) {
			try {
				// Ends the subscription before super.onStop, so no callbacks arrive once the
				// screen is hidden.
				mLocationManager.removeUpdates(this);
			}
			catch (Exception e) {
				if (Logger.get().isEnabled()) Logger.get().a(TAG, "onStop()", e);
			}
		}
		
		super.onStop();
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
