/*
 * Shows the support options from R.xml.pref_support and hands their behaviour to a
 * SupportController. onCreate must load the resource first, because findPreference in
 * onActivityCreated only finds entries after that. The four preferences are then placed in the
 * controller's map by key, load is called, and the controller becomes the click listener for three
 * items and the change listener for "logfile_change_level".
 */
package de.belmeza.yellowtimemanager.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.SupportController;

/**
 * Ein Fragment, welches die mögliche Unterstützung anzeigt
 */
@SuppressLint("NewApi")
public class SupportFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_support);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new controller is created each time the activity is created, and the listeners
		// registered below hold this instance.
		SupportController sc = new SupportController(getActivity());

		// Referenzen auf die Funktionen holen
		sc.mPreferences.put("logfile_send", findPreference("logfile_send"));
		sc.mPreferences.put("logfile_delete", findPreference("logfile_delete"));
		sc.mPreferences.put("activate_support", findPreference("activate_support"));
		sc.mPreferences.put("logfile_change_level", findPreference("logfile_change_level"));

		// Status der Einstellungen einstellen
		sc.load();

		// Listener zuordnen
		if(sc.mPreferences.containsKey("logfile_send")) sc.mPreferences.get("logfile_send").setOnPreferenceClickListener(sc);
		if(sc.mPreferences.containsKey("logfile_delete")) sc.mPreferences.get("logfile_delete").setOnPreferenceClickListener(sc);
		if(sc.mPreferences.containsKey("activate_support")) sc.mPreferences.get("activate_support").setOnPreferenceClickListener(sc);
		// A change listener, unlike the click listeners, is told the new value before the
		// preference stores it.
		if(sc.mPreferences.containsKey("logfile_change_level")) sc.mPreferences.get("logfile_change_level").setOnPreferenceChangeListener(sc);
	}
}
