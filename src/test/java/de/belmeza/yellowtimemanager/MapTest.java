/*
 * Opens MapOverviewActivity for one booking and reads the map's state from the first TextView of
 * the content fragment, which lists map type, camera and marker. The layer dialog stores its
 * choice under pref_map_layer in the default SharedPreferences. Every opening of the activity
 * reads that value back, so a second instance shows the layer chosen in the first.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.belmeza.yellowtimemanager.activities.MapOverviewActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map of a booking, and its layer kept across visits. */
@RunWith(AppTestRunner.class)
public class MapTest {

	/**
	 * Builds the intent the activity expects: the position as a LatLng under latlng, the marker
	 * title, and the booking time as a Calendar under date.
	 */
	private static MapOverviewActivity open(Application app) {
		Calendar date = Calendar.getInstance();
		date.set(2026, Calendar.DECEMBER, 14, 7, 30, 15);
		Intent intent = new Intent(app, MapOverviewActivity.class)
				.putExtra("latlng", new LatLng(52.5, 13.4)).putExtra("title", "Kommen").putExtra("date", date);
		return Robolectric.buildActivity(MapOverviewActivity.class, intent).setup().get();
	}

	@Test
	public void markerAndCameraAtTheBookingAndTheChosenLayerIsKept() throws Exception {
		Application app = AppFixture.start("356938035643809");
		MapOverviewActivity activity = open(app);
		String shown = text(activity);
		// With no stored layer, the map type is 4, the Google Maps hybrid type. The camera sits on
		// the booking at zoom 15, and the marker title adds the time as dd.MM.yyyy HH:mm:ss.
		assertTrue(shown, shown.startsWith("Kartentyp: 4\nKamera: lat/lng: (52.5,13.4) Zoom 15.0\nMarker: Kommen (14.12.2026 07:30:15) lat/lng: (52.5,13.4)"));

		shadowOf(activity).clickMenuItem(R.id.menuMapOverview_Layer);
		ShadowAlertDialog layers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Karte|Satellit|Gelände|Hybrid", String.join("|", toStrings(layers.getItems())));
		// Item 1 is Satellit, which maps to map type 2, the Google Maps satellite type. The same
		// number is stored as pref_map_layer.
		layers.clickOnItem(1);
		// The choice is applied through the main looper, so it is idled before reading the
		// preference.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_map_layer", 0));
		assertTrue(text(activity).startsWith("Kartentyp: 2\n"));

		// A fresh instance opens on the stored layer, not on the default.
		assertTrue(text(open(app)).startsWith("Kartentyp: 2\n"));
	}

	@Test
	public void bookingWithoutPositionShowsTheLoadError() throws Exception {
		Application app = AppFixture.start("356938035643809");
		// Without the latlng extra the map cannot be placed, and the activity reports the load
		// error as a toast.
		Robolectric.buildActivity(MapOverviewActivity.class, new Intent(app, MapOverviewActivity.class).putExtra("title", "Kommen")).setup();
		assertEquals("Fehler beim Laden der Karte", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Relies on the content fragment's first child being the TextView that shows the map's state.
	 */
	private static String text(MapOverviewActivity activity) {
		ViewGroup fragment = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) fragment.getChildAt(0)).getText().toString();
	}

	/**
	 * Dialog items are CharSequences, so they are turned into Strings to be joined for comparison.
	 */
	private static String[] toStrings(CharSequence[] items) {
		String[] strings = new String[items.length];
		for (int i = 0; i < items.length; i++) strings[i] = items[i].toString();
		return strings;
	}
}
