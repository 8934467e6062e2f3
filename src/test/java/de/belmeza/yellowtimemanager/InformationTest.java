/*
 * Opens InformationActivity and reads the summaries of its preference entries after setting the
 * user preferences, the build's maker and model, and the GPS provider state. The first test also
 * clicks the licence entry and searches the HTML loaded into the dialog's WebView.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import de.belmeza.yellowtimemanager.activities.InformationActivity;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** The information screen and its licence dialog. */
@RunWith(AppTestRunner.class)
public class InformationTest {

	/**
	 * The screen is a PreferenceFragment in the content frame; each call builds a fresh activity,
	 * so it reads the preferences as they are at that moment.
	 */
	private static PreferenceFragment open() {
		InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
		return (PreferenceFragment) information.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static CharSequence summary(PreferenceFragment fragment, String key) {
		return fragment.findPreference(key).getSummary();
	}

	@Test
	public void showsUserVersionDeviceAndStatesAndTheLicences() throws Exception {
		Application app = AppFixture.start("490154203237518");
		// Number and name combine into the username summary as Max Mustermann (4711).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_number", "4711").putString("username", "Max Mustermann").commit();
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("X1");
		PreferenceFragment fragment = open();

		assertEquals("Max Mustermann (4711)", summary(fragment, "username"));
		assertEquals("1.0", summary(fragment, "version"));
		assertEquals("Android " + Build.VERSION.RELEASE, summary(fragment, "platform"));
		// The maker acme is shown capitalised, ahead of the model.
		assertEquals("Acme X1", summary(fragment, "device"));
		assertEquals("490154203237518", summary(fragment, "imei"));
		assertEquals("aktiviert", summary(fragment, "gprs"));
		assertEquals("aktiviert", summary(fragment, "gps"));

		fragment.findPreference("externalLibary").performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lizenzen", shadowOf(licences).getTitle());
		// The loaded data is URL-encoded, so it is decoded before the library names are searched
		// for.
		String html = URLDecoder.decode(shadowOf((WebView) shadowOf(licences).getView()).getLastLoadData().data, "UTF-8");
		assertTrue(html, html.contains("<strong>ActionBarSherlock</strong>") && html.contains("<strong>ZXing</strong>")
				&& html.contains("<p><strong>Google Maps</strong></p><p>Kartenanzeige: "));
	}

	@Test
	public void showsTheNoUserTextAndGpsOff() throws Exception {
		Application app = AppFixture.start("490154203237518");
		// Turning GPS off before opening makes the gps summary read deaktiviert.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PreferenceFragment fragment = open();

		// With no username preference set, the summary falls back to this text.
		assertEquals("Kein Benutzer angemeldet", summary(fragment, "username"));
		assertEquals("deaktiviert", summary(fragment, "gps"));
	}
}
