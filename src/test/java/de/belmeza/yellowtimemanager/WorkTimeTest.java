package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.activities.SettingsActivity;
import de.belmeza.yellowtimemanager.portal.PortalMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Booking work time on the home screen, through the portal stand-in. */
@RunWith(AppTestRunner.class)
public class WorkTimeTest {
	private Application app;
	private HomeActivity home;
	private ListView list;

	private void open(String imei, String key, String name) throws Exception {
		home = AppFixture.home(imei, key, name);
		app = (Application) home.getApplicationContext();
		list = (ListView) home.findViewById(android.R.id.list);
	}

	private int position(String title) {
		return AppFixture.position(list, title);
	}

	@Test
	public void bookingIsQueuedLocatedSentAndShownAsActive() throws Exception {
		open("490154203237518", "4711", "Max Mustermann");
		shadowOf(list).performItemClick(position("Kommen"));
		shadowOf(home).clickMenuItem(R.id.menuWorktime_Send);

		assertEquals("25|Kommen|PNA|||81|1|ZE01-K-4711|*", String.join("|", rows(10, null, null, "state", "tagname", "content").get(0)));
		AppFixture.idleUntil(() -> {
			AppFixture.gpsFix(52.5, 13.4);
			return rows(10, "state = 100", null, "gps").size() == 1;
		}, 40000);
		assertTrue(rows(10, null, null, "gps").get(0).get(0).matches("13\\.4\\|52\\.5\\|5\\|0\\.0\\|0\\.0\\|1"));
		List<String> received = AppFixture.received("2FBRFtBLq");
		assertTrue(received.get(received.size() - 1), String.join("\n", received).matches(
				"(?s).*&YFC2FBRFtBLq000810001\\d{5}\\d{12};13\\.4\\|52\\.5\\|5\\|0\\.0\\|0\\.0\\|1;PNA\\|\\|\\|81\\|1\\|ZE01-K-4711\\|\\*&YFE.*"));

		TextView last = (TextView) home.findViewById(R.id.tvLastState);
		assertEquals(View.VISIBLE, last.getVisibility());
		assertTrue(last.getText().toString(), last.getText().toString().matches("Letzte Buchung: .* \\(Max Mustermann\\)"));
		assertEquals("Kommen (Aktiv)", ((TextView) list.getAdapter().getView(position("Kommen"), null, list)).getText());
		assertEquals(-1, list.getCheckedItemPosition());
	}

	@Test
	public void nothingPickedBadRowMissingKeyAndCloseAfterBooking() throws Exception {
		open("352099001761481", "", "");
		shadowOf(home).clickMenuItem(R.id.menuWorktime_Send);
		assertEquals(0, rows(10, null, null, "_id").size());

		shadowOf(list).performItemClick(position("Gehen"));
		shadowOf(home).clickMenuItem(R.id.menuWorktime_Send);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.activity_home_invalid_personal_key), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, rows(10, null, null, "_id").size());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_number", "0815").putString("username", "Erika")
				.putBoolean("close_after_booking", true).commit();
		shadowOf(list).performItemClick(position("Gehen"));
		shadowOf(home).clickMenuItem(R.id.menuWorktime_Send);
		assertEquals("Gehen", rows(10, null, null, "tagname").get(0).get(0));
		assertFalse(home.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(home.isFinishing());
	}

	@Test
	public void bookingTypeWithoutTitleIsRefused() throws Exception {
		open("354011046432119", "4711", "Max Mustermann");
		PortalMessage.processYFC("&YFC00001" + "0000000009" + "ZE01-K-;0;&YFE");
		AppFixture.idleUntil(() -> list.getCount() == 2, 5000);
		shadowOf(list).performItemClick(0);
		shadowOf(home).clickMenuItem(R.id.menuWorktime_Send);

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Buchungsdatensatz ungültig."));
		assertEquals(0, rows(10, null, null, "_id").size());
	}
}
