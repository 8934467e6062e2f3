/*
 * Drives the communication service end to end under Robolectric. Each test starts the app for one
 * device number, queues portal messages with PortalMessage.prepare or with direct inserts, and
 * lets the workers run. It then checks the queue rows and the lines the portal received for
 * YellowTimeManagerApplication.cryptedImei. The tests read and set static state in
 * YellowTimeManagerApplication, such as registerState and cryptedImei, after AppFixture.start.
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.portal.HistoryInfo;
import de.belmeza.yellowtimemanager.portal.PortalMessage;
import de.belmeza.yellowtimemanager.service.CommunicationService;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Queued messages go to the portal stand-in, and its messages come back. */
@RunWith(AppTestRunner.class)
public class CommunicationTest {

	/**
	 * Builds the history info attached to each test message, with the same key and user name every
	 * time.
	 */
	private static HistoryInfo note() {
		HistoryInfo info = new HistoryInfo();
		info.Description = "Hinweis";
		info.Key = "4711";
		info.Username = "Max Mustermann";
		return info;
	}

	@Test
	public void registeredDeviceSendsGetsConfigurationAndAcknowledgesIt() throws Exception {
		Application app = AppFixture.start("358240051111110");
		String device = YellowTimeManagerApplication.cryptedImei;
		AppFixture.register("358240051111110");
		// Counts the lines already received for this device, so the subList below checks only what
		// this test's message caused.
		int earlier = AppFixture.received(device).size();

		PortalMessage.prepare((short) 9980, "Hinweis", true, false, note());
		// Waits for both outcomes at once: the queued message reaching state 100, and six rows at
		// path 60, which are read below as booking type titles.
		AppFixture.idleUntil(() -> rows(10, "state = 100", null, "_id").size() == 1 && rows(60, null, null, "_id").size() == 6, 15000);
		assertTrue(YellowTimeManagerApplication.registerState);
		assertEquals("Kommen", rows(60, null, "_id", "title").get(0).get(0));

		// Lets the workers finish before counting, because the received lines are checked by
		// position.
		AppFixture.awaitWorkers();
		assertEquals(15, ConfigurationManager.Gps.getIntervalMinutes());
		// The GPS interval of 15 minutes must show up as a repeating alarm of 15 * 60000 = 900000
		// ms.
		assertEquals(15 * 60000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().interval);
		List<String> all = AppFixture.received(device);
		List<String> received = all.subList(earlier, all.size());
		// Five lines arrive in this order: one still carrying session=-, then the note with code
		// 9980 and text Hinweis, then one without session=-, then two of the same &YFI shape.
		assertEquals(5, received.size());
		assertTrue(received.get(0), received.get(0).startsWith(device + " session=- &YFC" + device + "00000000100000"));
		assertTrue(received.get(1), received.get(1).matches(".* &YFC" + device + "0998000010000\\d\\d{12};;Hinweis&YFE"));
		assertFalse(received.get(2).contains("session=- "));
		assertTrue(received.get(3).matches(".* &YFI\\d{10}&YFE") && received.get(4).matches(".* &YFI\\d{10}&YFE"));
		// An empty message with code 0 and no history, posted as action gw, must get this fixed
		// reply.
		String init = PortalMessage.prepare((short) 0, "", false, false, null);
		assertEquals("&YFM00000&YFE", AppFixture.post("a=gw&msg[0]=" + URLEncoder.encode(init, "UTF-8")));
	}

	@Test
	public void unregisteredDeviceGetsNoAcknowledgementAndStops() throws Exception {
		AppFixture.start("353918057929103");
		// Forces the flag on so the test can watch the portal's refusal turn it off.
		YellowTimeManagerApplication.registerState = true;

		PortalMessage.prepare((short) 9980, "Hinweis", true, false, note());
		AppFixture.idleUntil(() -> !YellowTimeManagerApplication.registerState, 10000);
		AppFixture.awaitWorkers();
		// The message stays in state 50 after one try instead of being marked 100.
		assertEquals("50|1", String.join("|", rows(10, null, null, "state", "trycounter").get(0)));
	}

	@Test
	public void messageTriedAHundredTimesFailsAndOtherMessagesAreCleanedUp() throws Exception {
		Application app = AppFixture.start("351756051523999");
		AppFixture.register("351756051523999");
		ContentValues tired = AppFixture.queueRow(50, "Müde", 1);
		// Starting at 99 tries, the worker's next attempt is the hundredth.
		tired.put("trycounter", 99);
		app.getContentResolver().insert(AppFixture.uri(10), tired);
		ContentValues old = AppFixture.queueRow(100, "Alt", 2);
		// This row is already in state 100 and carries messageident 705, unlike the 704 a fresh
		// row reads back with. It is the one expected to be removed.
		old.put("messageident", 705);
		app.getContentResolver().insert(AppFixture.uri(10), old);

		CommunicationService.get().startCommunicationWorker();
		// Only the tired row is left, and it has moved to state -1.
		AppFixture.idleUntil(() -> rows(10, null, null, "_id").size() == 1, 15000);
		assertEquals("-1|Müde", String.join("|", rows(10, null, null, "state", "tagname").get(0)));
	}

	@Test
	public void twoMessagesPositionedByOneFixReachThePortalOnce() throws Exception {
		String imei = AppFixture.newImei();
		AppFixture.start(imei);
		AppFixture.register(imei);
		PortalMessage.prepare((short) 203, "15", true, true, note());
		PortalMessage.prepare((short) 203, "16", true, true, note());

		AppFixture.idleUntil(() -> {
			// A fix is fed on every poll because both messages wait for a position; a single fix
			// serves both.
			AppFixture.gpsFix(48.1, 11.6);
			return rows(10, "state = 100", null, "_id").size() == 2;
		}, 20000);
		AppFixture.awaitWorkers();
		// Both rows were sent and counted exactly one try each.
		for (List<String> row : rows(10, null, null, "state", "trycounter")) assertEquals("100|1", String.join("|", row));
		for (String content : new String[] { ";15&YFE", ";16&YFE" }) {
			// Each content ends exactly one received line, so neither message went out twice.
			assertEquals(content, 1, AppFixture.received(YellowTimeManagerApplication.cryptedImei).stream().filter(line -> line.endsWith(content)).count());
		}
	}
}
