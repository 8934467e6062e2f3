/*
 * Test helpers around process-wide app state. start rewinds the statics and sets the IMEI. home
 * builds on start: it stores the person key, registers the IMEI with the test portal over HTTP,
 * sends the init frame, and waits for the booking types before opening the home screen. rows,
 * received and requests read results back from the content provider and from the test portal's log
 * files. Background work runs on threads whose names end in "Worker"; awaitWorkers joins them and
 * idleUntil polls for their effects.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.communication.HttpCommunication;
import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.portal.PortalMessage;
import de.belmeza.yellowtimemanager.service.CommunicationService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Puts the app's process-wide state back to a fresh start for each Robolectric test (its
 * statics outlive the test's Application) and gives the device its IMEI.
 */
public final class AppFixture {

	public static Application start(String imei) throws Exception {
		// Workers from an earlier test are joined first, so none of them writes into the state
		// reset below.
		awaitWorkers();
		Application app = RuntimeEnvironment.getApplication();
		// ConfigurationManager's preferences field is pointed at this Application's default
		// preferences, so it reads what tests write through PreferenceManager.
		setStatic(ConfigurationManager.class, "preferences", PreferenceManager.getDefaultSharedPreferences(app));
		// The singleton fields are cleared, dropping instances created for an earlier test's
		// Application.
		setStatic(CommunicationService.class, "_ins", null);
		setStatic(HttpCommunication.class, "instance", null);
		YellowTimeManagerApplication.registerState = false;
		YellowTimeManagerApplication.driverKey = "";
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		YellowTimeManagerApplication.setImei(app);
		return app;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField sees only fields declared on that exact class, so a renamed field
		// throws NoSuchFieldException.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper and waits for background threads until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		// The looper is idled before each check so that posted UI work has run. A condition that
		// is already true returns at once. The deadline is checked only after a failed check, and
		// it ends the test with an AssertionError. Example: 15000 ms at 50 ms per round gives
		// roughly 300 rounds.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("condition not met in " + millis + " ms", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for an alert (not a progress dialog) and returns its message. */
	public static String alertMessage() throws Exception {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded. Otherwise a progress
		// dialog that is still open would be taken as the answer.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits until no worker thread of an earlier step or test is left. */
	public static void awaitWorkers() throws Exception {
		// getAllStackTraces gives a snapshot of live threads. join returns at once for a thread
		// that has already ended, waits at most 60 s for one that has not, and ignores threads
		// started after the snapshot.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().endsWith("Worker")) thread.join(60000);
		}
	}

	public static Uri uri(int path) {
		return Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + path);
	}

	/** Each row as its columns' values in the given order, as strings. */
	public static List<List<String>> rows(int path, String selection, String order, String... columns) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// Values are read with getString, so numbers come back as text, for example 704 as "704",
		// and a null column gives null.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri(path), columns, selection, null, order);
		// moveToFirst returns false for an empty result, which leaves the list empty.
		if (cursor.moveToFirst()) do {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < columns.length; i++) row.add(cursor.getString(i));
			rows.add(row);
		} while (cursor.moveToNext());
		cursor.close();
		return rows;
	}

	/** A message queue row with the given state and all other columns filled. */
	public static ContentValues queueRow(int state, String tagname, long createdOn) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		values.put("createdon", createdOn);
		values.put("tagname", tagname);
		values.put("key", "4711");
		values.put("keyname", "Max Mustermann");
		values.put("msgid", 1);
		// This content is a type-81 PNA text that translateOldMessages accepts.
		values.put("content", "PNA|||81|1|ZE01-K-4711|*");
		values.put("trycounter", 0);
		values.put("gpstimeout", 0);
		values.put("messageident", 704);
		return values;
	}

	/** Posts to the portal stand-in as the app does and returns the answer. */
	public static String post(String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("https://portal.example/mobileapps/timerecording/v1/index.php").openConnection();
		// setDoOutput together with writing the body makes HttpURLConnection send a POST; the form
		// is sent exactly as given, with no encoding.
		http.setDoOutput(true);
		http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		InputStream in = http.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The answer is read byte by byte to end of stream, decoded as UTF-8 and trimmed, so a
		// trailing newline does not break comparisons.
		for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
		return out.toString("UTF-8").trim();
	}

	/** An IMEI the portal stand-in has not seen in this run. */
	public static String newImei() {
		// The result always has 15 digits, since the offset added to 350000000000000 stays below
		// 10^13 in either sign. It changes between calls because nanoTime advances, and repeats
		// only after the modulo wraps, roughly every 2.8 hours.
		return String.valueOf(350000000000000L + System.nanoTime() % 10000000000000L);
	}

	/** Registers the device with the portal stand-in, which then queues its configuration. */
	public static void register(String imei) throws Exception {
		// Any answer other than {"code":0} fails the test here.
		assertEquals("{\"code\":0}", post("a=sdi&deviceIdentifier=" + imei + "&customerId=1000&customerName=Muster&user=Max&phone=1"));
	}

	/**
	 * A registered device with a person key, whose first exchange with the portal brought the
	 * booking types, and the home screen listing them.
	 */
	public static HomeActivity home(String imei, String key, String name) throws Exception {
		Application app = start(imei);
		// The key and name are committed before registering, so they are in place when the
		// exchange and the home screen read preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_number", key).putString("username", name).commit();
		register(imei);
		// Type 0 with queue false returns the complete init frame, with message id 0 and the
		// current position, and it is passed to the worker directly. null info is allowed because
		// nothing is queued.
		CommunicationService.get().startCommunicationWorker(PortalMessage.prepare((short) 0, "", false, false, null));
		// The answer is applied on a worker thread, so this polls for up to 15 s. Exactly six rows
		// are required; any other count times out.
		idleUntil(() -> rows(60, null, null, "_id").size() == 6, 15000);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The list is not full right after setup, so the looper is idled for up to 5 s until it
		// is.
		idleUntil(() -> list.getCount() > 6, 5000);
		return home;
	}

	/** The list position of the first row whose text starts with the title. */
	public static int position(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			// Every row is built with a null convertView and cast to TextView, so a row that is
			// not text throws ClassCastException. The first prefix match wins.
			if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().startsWith(title)) return i;
		}
		// When no row matches, the test fails with the title as the message.
		throw new AssertionError(title);
	}

	/** One of the portal stand-in's logs under target/portal, a line an entry (empty before its first). */
	private static List<String> portalLog(String name) throws Exception {
		Path log = Paths.get("target", "portal", name);
		// A missing file means nothing has been logged yet, and gives an empty list.
		return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/** What the portal stand-in received from this device, one frame a line. */
	public static List<String> received(String cryptedImei) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : portalLog("received.log")) {
			// Matching on the crypted IMEI followed by a space keeps out lines for a longer IMEI
			// that merely starts with this one.
			if (line.startsWith(cryptedImei + " ")) lines.add(line);
		}
		return lines;
	}

	/** What the portal stand-in was asked so far: scheme, action and IMEI, one request a line. */
	public static List<String> requests() throws Exception {
		return portalLog("requests.log");
	}

	/** The phone's GPS: five satellites used in the fix, then a position. */
	public static void gpsFix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		GnssStatus.Builder status = new GnssStatus.Builder();
		// svid runs from 1 to 5. In the builder's parameter order the three true flags are
		// ephemeris, almanac and used-in-fix.
		for (int i = 1; i <= 5; i++) status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
		shadowOf(manager).simulateGnssStatus(status.build());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}
}
