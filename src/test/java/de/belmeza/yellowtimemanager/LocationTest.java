/*
 * Queues one message that waits for a GPS position and checks the three ways the wait ends: a fix
 * before the timeout, the timeout with no fix, and a worker with nothing to locate. setUp builds
 * the message through PortalMessage.prepare, which puts it into the queue read through rows(10,
 * ...) in state 25. Once a position is attached, the row moves to state 50.
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;

import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.portal.HistoryInfo;
import de.belmeza.yellowtimemanager.portal.PortalMessage;
import de.belmeza.yellowtimemanager.service.LocationWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Waiting messages get the GPS position at a fix, or at their timeout. */
@RunWith(AppTestRunner.class)
public class LocationTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppFixture.start("357805023984942");
		HistoryInfo info = new HistoryInfo();
		info.Description = "Positionsmeldung";
		info.Key = "4711";
		info.Username = "Max Mustermann";
		PortalMessage.prepare((short) 203, "15", true, true, info);
	}

	@Test
	public void positionIsAttachedAtAFixBeforeTheTimeout() throws Exception {
		// The fix is fed again on every poll, so it lands whenever the worker is listening. The
		// loop stops as soon as a row reaches state 50.
		AppFixture.idleUntil(() -> {
			AppFixture.gpsFix(48.1, 11.6);
			return !rows(10, "state = 50", null, "_id").isEmpty();
		}, 12000);
		// The gps column holds longitude, latitude, satellites, two zero fields and the fix state,
		// giving 11.6|48.1|5|0.0|0.0|1. The trailing 0 is gpstimeout, which is 0 once the position
		// is attached.
		assertEquals("11.6|48.1|5|0.0|0.0|1|0", String.join("|", rows(10, null, null, "gps", "gpstimeout").get(0)));
	}

	@Test
	public void emptyPositionIsAttachedAtTheTimeoutWithoutAFix() throws Exception {
		// A gpstimeout one millisecond in the past makes the message due at once, instead of after
		// its 30-second wait.
		ContentValues due = new ContentValues();
		due.put("gpstimeout", System.currentTimeMillis() - 1);
		app.getContentResolver().update(AppFixture.uri(WorktTimeContentProvider.ACTION_MESSAGEQUEUE_NO_NOTIFY), due, null, null);

		AppFixture.idleUntil(() -> !rows(10, "state = 50", null, "_id").isEmpty(), 12000);
		// Without a fix, the attached position is all zeros with fix state 0.
		assertEquals("0.0|0.0|0|0.0|0.0|0|0", String.join("|", rows(10, null, null, "gps", "gpstimeout").get(0)));
	}

	@Test
	public void workerWithNothingToLocateStopsItsGpsListenerEvenIfTheGpsStartsLate() throws Exception {
		// Emptying the queue and waiting for running workers leaves the worker below with nothing
		// to locate. It also leaves no other worker touching the LocationManager.
		app.getContentResolver().delete(AppFixture.uri(10), null, null);
		AppFixture.awaitWorkers();
		// Each lookup of the location service is delayed by 500 ms, so the GPS becomes available
		// only after the worker has begun.
		Context lateGps = new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				if (Context.LOCATION_SERVICE.equals(name)) try {Thread.sleep(500);} catch (InterruptedException e) {}
				return super.getSystemService(name);
			}
		};
		// run() executes on the test thread, so it has finished before the assertion. Afterwards
		// the shadow LocationManager must hold no update listener.
		new LocationWorker(lateGps).run();
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}
}
