/*
 * Opens SettingsActivity on a device registered with the portal and enters person keys through the
 * dialog of the key_number preference. A known key causes one request to the portal and stores key
 * and name in the default SharedPreferences, which shows in the summary and in a greeting toast.
 * Every refused key shows an alert and clears both values. The portal's answer arrives
 * asynchronously, so the tests poll or idle the main looper before checking.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import de.belmeza.yellowtimemanager.activities.SettingsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The person key in the settings, checked with the portal stand-in. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences preferences;
	private PreferenceFragment fragment;

	@Before
	public void setUp() throws Exception {
		app = AppFixture.start("359881030314356");
		// Registering this device id is what lets the key check succeed; the unregistered case
		// below uses a fresh id instead.
		AppFixture.register("359881030314356");
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The preferences live in a PreferenceFragment placed in the activity's content view.
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps "Personenschlüssel", types the key, taps OK and waits for the portal's answer. */
	private void enterKey(String key) throws Exception {
		Preference preference = fragment.findPreference("key_number");
		preference.performClick(fragment.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(key);
		// Resetting before OK makes the latest dialog afterwards the portal's answer rather than
		// this key dialog.
		ShadowAlertDialog.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void knownKeyIsStoredWithTheName() throws Exception {
		assertTrue(fragment.findPreference("close_after_booking") instanceof CheckBoxPreference);
		// With no key stored, the summary says that no user is logged in.
		assertEquals("Kein Benutzer angemeldet", fragment.findPreference("key_number").getSummary());

		// Counting first limits the check to the requests this key entry causes.
		int requestsBefore = AppFixture.requests().size();
		enterKey("0815");
		AppFixture.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
		assertEquals("Hallo Erika Musterfrau", ShadowToast.getTextOfLatestToast());
		assertEquals("0815", preferences.getString("key_number", ""));
		assertEquals("Erika Musterfrau", preferences.getString("username", ""));
		assertEquals("Angemeldet als Erika Musterfrau", fragment.findPreference("key_number").getSummary());
		List<String> requests = AppFixture.requests();
		// The whole check takes exactly one HTTPS request with these parameters.
		assertEquals(Arrays.asList("https a=cid2 i=359881030314356"), requests.subList(requestsBefore, requests.size()));
	}

	@Test
	public void refusedKeysShowTheirAlertAndClearKeyAndName() throws Exception {
		// Each case pairs a device id with a key: an unknown key, an empty key, an unregistered
		// device and an empty device id.
		String[][] cases = {
				{"359881030314356", "9999", "Personenschlüssel ungülitg"},
				{"359881030314356", "", "Personenschlüssel nicht angegeben"},
				{AppFixture.newImei(), "0815", "Gerät nicht registriert"},
				{"", "0815", "Gerätekennung ungültig"}};
		for (String[] c : cases) {
			// Key and name are preset so the test can see them cleared.
			preferences.edit().putString("key_number", "4711").putString("username", "Max").commit();
			// Changing the device id that the shadow TelephonyManager reports lets one screen
			// cover all four cases.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(c[0]);
			enterKey(c[1]);
			assertEquals(c[2], AppFixture.alertMessage());
			// The defaults are x, so the empty result shows that both values are stored as empty
			// strings rather than removed.
			assertEquals("", preferences.getString("key_number", "x") + preferences.getString("username", "x"));
			assertEquals("Kein Benutzer angemeldet", fragment.findPreference("key_number").getSummary());
			// Idling drains whatever the case left queued before the next case starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
