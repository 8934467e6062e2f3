package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.service.CommunicationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Puts the app's process-wide state back to a fresh start for each Robolectric test (its
 * statics outlive the test's Application) and gives the device its IMEI.
 */
public final class AppFixture {

	public static Application start(String imei) throws Exception {
		awaitWorkers();
		Application app = RuntimeEnvironment.getApplication();
		setStatic(ConfigurationManager.class, "preferences", PreferenceManager.getDefaultSharedPreferences(app));
		setStatic(CommunicationService.class, "_ins", null);
		YellowTimeManagerApplication.registerState = false;
		YellowTimeManagerApplication.driverKey = "";
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		YellowTimeManagerApplication.setImei(app);
		return app;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper and waits for background threads until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("condition not met in " + millis + " ms", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until no worker thread of an earlier step or test is left. */
	public static void awaitWorkers() throws Exception {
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
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri(path), columns, selection, null, order);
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
		values.put("content", "PNA|||81|1|ZE01-K-4711|*");
		values.put("trycounter", 0);
		values.put("gpstimeout", 0);
		values.put("messageident", 704);
		return values;
	}
}
