/*
 * Checks how PortalMessage builds outgoing frames and how it handles incoming &YFC messages from
 * the portal. An outgoing frame runs &YFC, device part, type field, running id, a yyMMddHHmmss
 * stamp, the GPS part between semicolons, the payload and &YFE. setGps sets a position used by
 * later frames and kept between tests, so tearDown resets it along with the queue. prepare returns
 * a frame and, for queued messages, also writes a row to the queue read through rows(10, ...).
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.portal.GpsPosition;
import de.belmeza.yellowtimemanager.portal.HistoryInfo;
import de.belmeza.yellowtimemanager.portal.PortalMessage;
import de.belmeza.yellowtimemanager.receiver.OnTrackIntervalReceiver;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

/** The portal frames and the portal's messages, which booking, sending and tracking rest on. */
@RunWith(AppTestRunner.class)
public class PortalMessageTest {
	/**
	 * Expected device part of every outgoing frame for the device id that setUp starts the app
	 * with.
	 */
	private static final String IMEI = "2FBRFtBLq";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppFixture.start("490154203237518");
	}

	@After
	public void tearDown() {
		app.getContentResolver().delete(AppFixture.uri(10), null, null);
		PortalMessage.setGps(new GpsPosition());
	}

	@Test
	public void initFrameCarriesIdZeroAndTheLastPosition() {
		GpsPosition gps = new GpsPosition();
		gps.Longitude = 13.4;
		gps.Latitude = 52.5;
		gps.Satellites = 7;
		gps.FixState = 1;
		PortalMessage.setGps(gps);

		// Type 0 is not left waiting: it gets id 00000 and the current position immediately.
		String frame = PortalMessage.prepare((short) 0, "", false, false, null);

		assertTrue(frame, frame.matches("&YFC" + IMEI + "000000001" + "00000" + "\\d{12};13\\.4\\|52\\.5\\|7\\|0\\.0\\|0\\.0\\|1;&YFE"));
		// Offsets: &YFC is 4 characters and the device part 9, which reaches 13. The
		// nine-character type field takes it to 22, so characters 22 to 27 are the five-digit
		// running id.
		assertEquals("00000", frame.substring(22, 27));
	}

	@Test
	public void queuedMessageWaitsForGpsOrIsReadyAndGetsTheNextRunningId() {
		// Seeding the counter at 99998 shows the wrap: the next message gets 99999, and the one
		// after starts again at 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("portal_message_id", 99998).commit();
		HistoryInfo info = new HistoryInfo();
		info.Description = "Positionsmeldung";
		info.Key = "4711";
		info.Username = "Max Mustermann";
		long before = System.currentTimeMillis();

		// When GPS is awaited, the frame is returned with no running id and an empty GPS part.
		// Both are filled in when the message is completed.
		String frame = PortalMessage.prepare((short) 203, "15", true, true, info);
		PortalMessage.prepare((short) 9980, "GPS aus", true, false, info);

		assertTrue(frame, frame.matches("&YFC" + IMEI + "002030001\\d{12};;15&YFE"));
		List<List<String>> rows = rows(10, null, "_id", "state", "msgid", "messageident", "tagname", "key", "keyname", "content", "trycounter", "gpstimeout");
		assertEquals(Arrays.asList("25", "99999", "704", "Positionsmeldung", "4711", "Max Mustermann", frame, "0"), rows.get(0).subList(0, 8));
		long timeout = Long.parseLong(rows.get(0).get(8));
		// A message waiting for GPS gets a gpstimeout 30,000 ms after it was queued. The range
		// allows for the call's own run time.
		assertTrue(timeout >= before + 30000 && timeout <= System.currentTimeMillis() + 30000);
		// Without GPS, the row is ready at once in state 50 and its gpstimeout stays 0.
		assertEquals(Arrays.asList("50", "1", "704"), rows.get(1).subList(0, 3));
		assertEquals("0", rows.get(1).get(8));
	}

	@Test
	public void pnaTextIsFramedWithItsTypeAndBookingTimeAndCompletedWithIdAndGps() throws Exception {
		long createdOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse("2026-03-04 05:06:07").getTime();
		String pna = "PNA|||82||ZE01-B-4711-P&#45;1|*";

		// PNA texts of type 82 and 81 are framed with that type and the creation time as
		// yyMMddHHmmss. Any other type, or any text that is not PNA, yields an empty string.
		String framed = PortalMessage.translateOldMessages(7, pna, createdOn);
		assertEquals("&YFC" + IMEI + "000820001" + "260304050607;;" + pna + "&YFE", framed);
		assertEquals("&YFC" + IMEI + "000810001", PortalMessage.translateOldMessages(7, "PNA|||81|1|ZE01-K-4711|*", createdOn).substring(0, 22));
		assertEquals("", PortalMessage.translateOldMessages(7, "PNA|||99|1|ZE01-K-4711|*", createdOn));
		assertEquals("", PortalMessage.translateOldMessages(7, "Hallo", createdOn));

		// completePortalMessage inserts the id as five digits after the type field, so 42 becomes
		// 00042. It also inserts the GPS text between the first two semicolons.
		String complete = PortalMessage.completePortalMessage(42, framed, "13.4|52.5|7|0.0|0.0|1");
		assertEquals("&YFC" + IMEI + "000820001" + "00042" + "260304050607;13.4|52.5|7|0.0|0.0|1;" + pna + "&YFE", complete);
		assertEquals("00042", complete.substring(22, 27));
		// With null GPS the part stays empty. Since 22 + 5 + 12 = 39, characters 39 and 40 are the
		// two adjacent semicolons.
		assertEquals(";;", PortalMessage.completePortalMessage(42, framed, null).substring(39, 41));
	}

	@Test
	public void portalMessagesReplaceBookingTypesAndSetTheGpsInterval() {
		// An incoming message is &YFC, a five-digit type, a ten-digit number and the payload. Type
		// 1 replaces all booking types, so the row from this first message is gone after the
		// second.
		PortalMessage.processYFC("&YFC00001" + "0000000001" + "ZE01-X-;0;Alt&YFE");
		// Entries are separated by |, and each splits into key, type and title at its first two
		// semicolons, so a title can keep its own semicolon.
		PortalMessage.processYFC("&YFC00001" + "0000000002" + "ZE01-K-;0;Kommen|ZE01-B-;1;Projekt; Beginn&YFE");
		assertEquals(Arrays.asList(Arrays.asList("1", "ZE01-K-", "0", "Kommen"), Arrays.asList("2", "ZE01-B-", "1", "Projekt; Beginn")),
				rows(60, null, "_id", "_id", "key", "type", "title"));

		// Type 2 sets the GPS interval in minutes, and the unknown type 99 that follows changes
		// nothing.
		PortalMessage.processYFC("&YFC00002" + "0000000003" + "15&YFE");
		PortalMessage.processYFC("&YFC00099" + "0000000004" + "egal&YFE");
		assertEquals(15, ConfigurationManager.Gps.getIntervalMinutes());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one repeating alarm is set, of 15 × 60,000 = 900,000 ms, and it targets
		// OnTrackIntervalReceiver.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(15 * 60000, alarm.interval);
		assertEquals(OnTrackIntervalReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
