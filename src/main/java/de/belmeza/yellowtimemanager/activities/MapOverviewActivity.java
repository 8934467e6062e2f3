/*
 * Shows one booking location as a marker on a map fragment that fills the activity content.
 * onCreate reads position, title and timestamp from the intent extras, and finishes with a toast
 * if they cannot be read. Each onResume redraws the map from these values, using the map type
 * stored in shared preferences. The layer menu item lets the user pick a map type, which is saved
 * under pref_map_layer and applied by redrawing. Between onResume and onStop it holds GPS updates
 * but ignores every location callback.
 */
package de.belmeza.yellowtimemanager.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MapOverviewActivity extends SherlockFragmentActivity implements LocationListener {

	private static final String TAG = "MapOverview";

	private LocationManager mLocationManager;
	private SharedPreferences mPreferences;
	
	private SupportMapFragment mMapFragment;
	
	/**
	 * Marker data taken from the intent; reloadMap dereferences all three.
	 */
	private LatLng mLatLng;
	private String mTitle;
	private Calendar mDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "onCreate()");
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The fragment is added in code, and reloadMap skips drawing whenever getMap() returns
		// null.
		mMapFragment = new SupportMapFragment();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mMapFragment).commit();
		
		try {
			// A null extras bundle or a value of the wrong type throws here, and the screen then
			// shows a toast and finishes.
			mLatLng = (LatLng)getIntent().getExtras().get("latlng");
			mTitle = getIntent().getExtras().getString("title");
			// Calendar is Serializable, so it can be passed as an extra and cast back here.
			mDate = (Calendar)getIntent().getExtras().get("date");
		}
		catch(Exception e) {
			if (Logger.get().isEnabled()) {
				Logger.get().a(TAG, "onCreate()", e);
			}
			
			Toast.makeText(this, "Karte für diese Buchung nicht verfügbar.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.menuMapOverview_Layer:
			switchLayer();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_mapoverview,menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "onResume()");
		}
		
		if (mLocationManager != null) {
			try {
				// Asks for GPS updates every 1000 ms with no minimum distance; failures are only
				// logged.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			}
			catch(Exception e) {
				if (Logger.get().isEnabled()) {
					Logger.get().a(TAG, "onResume()", e);
				}
			}
		}
		
		// The map is redrawn on every resume, so it picks up the stored layer and the intent
		// marker each time the screen returns.
		reloadMap();
	}
	
	@Override
	protected void onStop() {
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "onStop()");
		}
		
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
	
	private void reloadMap() {
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "reloadMap()");
		}
		
		try {
			GoogleMap gMap = mMapFragment.getMap();
			
			if (gMap != null)
			{
				//### GoogleMaps Einstellungen lesen
				int layer = mPreferences.getInt("pref_map_layer", GoogleMap.MAP_TYPE_HYBRID);
				gMap.setMapType(layer);
				
				//## Marker hinzufügen
				gMap.clear();
				// The snippet shows the booking time as day.month.year and hours:minutes:seconds
				// on a 24-hour clock.
				gMap.addMarker(new MarkerOptions()
					.position(mLatLng)
					.title(mTitle)
					.snippet(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(mDate.getTime()))
				);
				
				// Centres the camera on the marker at zoom level 15.
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
			}
		}
		catch(Exception e) {
			if (Logger.get().isEnabled()) {
				Logger.get().a(TAG, "reloadMap()", e);
			}
			
			Toast.makeText(this, "Fehler beim Laden der Karte", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void switchLayer() {
		if (Logger.get().isEnabled()) {
			Logger.get().d(TAG, "switchLayer()");
		}
		
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			
			dialog
			.setTitle(R.string.menu_mapoverview_layer)
			.setItems(R.array.map_layers, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The chosen index selects the entry at the same position in
						// map_layers_values, so the labels array and the values array must have
						// the same order and length.
						int[] layers = getResources().getIntArray(R.array.map_layers_values);
						
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putInt("pref_map_layer", layers[which]);
						// The layer is saved before redrawing because reloadMap reads it back from
						// preferences.
						editor.commit();
						
						//### Karte neu laden
						reloadMap();
					}
					catch(Exception e) {
						if (Logger.get().isEnabled()) {
							Logger.get().a(TAG, "switchLayer() Save", e);
						}
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(false)
			.show();
			
		} 
		catch(Exception e) {
			if (Logger.get().isEnabled()) {
				Logger.get().a(TAG, "switchLayer()", e);
			}
		}
	}
	
	/**
	 * Received locations are discarded; the marker always shows the position passed in the intent.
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
