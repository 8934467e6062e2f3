/*
 * Builds an information screen from the pref_information resource and lets an
 * InformationController fill it. Each preference is looked up by key and put into the controller's
 * mPreferences map. Only then does load() run, because it reads the preferences from that map. The
 * controller becomes the click listener for the externalLibary entry after loading.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.InformationController;

@SuppressLint("NewApi")
public class InformationFragment extends PreferenceFragment
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This call has to come before onActivityCreated, because findPreference only finds keys
		// that this resource has added.
		addPreferencesFromResource(R.xml.pref_information);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Init Helper
		InformationController informationHelper = new InformationController(
				getActivity());
		
		// Get References
		informationHelper.mPreferences.put("username", findPreference("username"));
		informationHelper.mPreferences.put("version", findPreference("version"));
		informationHelper.mPreferences.put("platform", findPreference("platform"));
		informationHelper.mPreferences.put("device", findPreference("device"));
		informationHelper.mPreferences.put("imei", findPreference("imei"));
		informationHelper.mPreferences.put("gprs", findPreference("gprs"));
		informationHelper.mPreferences.put("gps", findPreference("gps"));
		informationHelper.mPreferences.put("externalLibary",
				findPreference("externalLibary"));
		
		// Init values
		informationHelper.load();
		
		// Add listener to load
		if (informationHelper.mPreferences.containsKey("externalLibary"))
			informationHelper.mPreferences.get("externalLibary")
					.setOnPreferenceClickListener(informationHelper);
	}
	
}
