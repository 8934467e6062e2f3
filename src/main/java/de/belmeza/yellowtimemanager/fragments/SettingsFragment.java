/*
 * Builds the settings screen from pref_settings and wires its key_number preference to a
 * SettingsController. The controller loads the values and handles clicks on that entry. It is
 * created in onActivityCreated, which runs before onResume. Its listener is registered in onResume
 * and unregistered in onStop.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.SettingsController;
import de.belmeza.yellowtimemanager.logger.Logger;

@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment
{
	private final static String TAG = "SettingsF";
	/**
	 * Set in onActivityCreated. onResume and onStop both dereference it, so they depend on that
	 * having run.
	 */
	private SettingsController mSettingsController;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Preferences laden
		addPreferencesFromResource(R.xml.pref_settings);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Init Helper
		mSettingsController = new SettingsController(getActivity());
		
		// Get Preferences
		mSettingsController.mPreferences.put("key_number",
				findPreference("key_number"));
		
		// Load Settings
		mSettingsController.load();
		
		// Add listener after load
		if (mSettingsController.mPreferences.containsKey("key_number"))
			mSettingsController.mPreferences.get("key_number")
					.setOnPreferenceClickListener(mSettingsController);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (Logger.get().isEnabled())
			Logger.get().d(TAG, "onResume()");
		
		// Register
		mSettingsController.registerListener();
	}
	
	@Override
	public void onStop()
	{
		if (Logger.get().isEnabled())
			Logger.get().d(TAG, "onStop()");
		
		// Unregister
		mSettingsController.unregisterListener();
		
		super.onStop();
	}
	
}
