package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.service.TrackingManager;
import de.belmeza.yellowtimemanager.service.TrackingService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The interval alarm reports the position; the boot re-arms the alarm. */
@RunWith(AppTestRunner.class)
public class TrackingTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = AppFixture.start("356656042198413");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_number", "4711").putString("username", "Max Mustermann").commit();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm fires, its receiver starts the service, and the service runs. */
	private void fireAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(TrackingService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void intervalAlarmQueuesAndSendsAPositionReport() throws Exception {
		AppFixture.register("356656042198413");
		ConfigurationManager.Gps.setIntervalMinutes(5);
		new TrackingManager(app).setSyncAlarm(5);
		fireAlarm();

		AppFixture.idleUntil(() -> {
			AppFixture.gpsFix(50.1, 8.7);
			return !rows(10, "state = 100", null, "_id").isEmpty();
		}, 40000);
		assertEquals("Positionsmeldung (alle 5 min)|4711|Max Mustermann", String.join("|", rows(10, null, null, "tagname", "key", "keyname").get(0)));
		List<String> received = AppFixture.received(YellowTimeManagerApplication.cryptedImei);
		assertTrue(String.join("\n", received).matches("(?s).* &YFC" + YellowTimeManagerApplication.cryptedImei + "00203\\d{21};8\\.7\\|50\\.1\\|5\\|0\\.0\\|0\\.0\\|1;5&YFE.*"));
	}

	@Test
	public void gpsOffQueuesANote() throws Exception {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ConfigurationManager.Gps.setIntervalMinutes(10);
		new TrackingManager(app).setSyncAlarm(10);
		fireAlarm();

		AppFixture.idleUntil(() -> !rows(10, null, null, "_id").isEmpty(), 5000);
		List<String> row = rows(10, null, null, "tagname", "content").get(0);
		assertEquals("Positionsmeldung nicht möglich (GPS deaktiviert).", row.get(0));
		assertTrue(row.get(1), row.get(1).matches("&YFC\\w{9}09980\\d{16};;Positionsmeldung \\(alle 10 min\\) nicht möglich. Der GPS-Empfänger ist deaktiviert.&YFE"));
		// The note's worker ends within this test, so it reads no provider of the next one.
		AppFixture.awaitWorkers();
	}

	@Test
	public void bootReArmsTheAlarmWithTheStoredInterval() {
		ConfigurationManager.Gps.setIntervalMinutes(7);
		long before = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(7 * 60000, alarm.interval);
		assertTrue(alarm.triggerAtTime >= before + 60000);
	}
}
