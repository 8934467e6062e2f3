/*
 * Checks the content provider's database: a fresh database at version 4, upgrades from older files
 * written by oldDatabase, the provider's special queue paths and batch rollback. Each test starts
 * the app first so that the provider and resolver exist. The upgrade tests write an old file and
 * then query through the resolver, which opens and upgrades it. Rows are read back with
 * AppFixture.rows by path number: 10 holds queue rows, 60 booking types and 70 used values.
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.queueRow;
import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static de.belmeza.yellowtimemanager.AppFixture.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The database, its upgrades and the provider's paths. */
@RunWith(AppTestRunner.class)
public class DatabaseTest {
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// Every test begins from an app started with this device number.
		app = AppFixture.start("356938035643809");
		resolver = app.getContentResolver();
	}

	@Test
	public void freshDatabaseServesEveryPath() {
		resolver.insert(uri(10), queueRow(50, "Kommen", 1000));
		ContentValues type = new ContentValues();
		type.put("key", "ZE01-K-");
		type.put("type", 0);
		type.put("title", "Kommen");
		resolver.insert(uri(60), type);
		ContentValues used = new ContentValues();
		used.put("timestamp", 1000);
		used.put("key", "ZE01-B-");
		used.put("value", "P-1");
		resolver.insert(uri(70), used);

		// A freshly inserted row reads back with messageident 704, the same value a version 3 file
		// keeps after its upgrade.
		assertEquals(Arrays.asList(Arrays.asList("Kommen", "704")), rows(10, null, null, "tagname", "messageident"));
		// The first booking type gets _id 1.
		assertEquals(Arrays.asList(Arrays.asList("1", "ZE01-K-", "Kommen")), rows(60, null, null, "_id", "key", "title"));
		assertEquals(Arrays.asList(Arrays.asList("P-1")), rows(70, null, null, "value"));
		// Opening the file directly shows the schema version the provider left in it.
		assertEquals(4, SQLiteDatabase.openDatabase(app.getDatabasePath("yellowtimemanager.db").getPath(), null, 0).getVersion());
	}

	/** Version 1 kept the booking titles in the preferences and had no messageident column. */
	@Test
	public void upgradeFromVersion1MovesBookingTitlesAndAddsColumnsAndTables() {
		// Blank and missing titles are skipped and the rest are trimmed. bookingtype1, 4 and 6
		// become _ids 1 to 3 with keys K, Y and E, and only bookingtype6 gets type 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("bookingtype1", "Kommen")
				.putString("bookingtype2", "  ")
				.putString("bookingtype4", "Pause Ende")
				.putString("bookingtype6", " Projektende ")
				.commit();
		// The old file is written after the preferences, so the upgrade finds the titles when the
		// resolver first opens it.
		oldDatabase(1, false);

		assertEquals(Arrays.asList(
				Arrays.asList("1", "ZE01-K-", "0", "Kommen"),
				Arrays.asList("2", "ZE01-Y-", "0", "Pause Ende"),
				Arrays.asList("3", "ZE01-E-", "1", "Projektende")), rows(60, null, "_id", "_id", "key", "type", "title"));
		// The version 1 row had no messageident column and reads 705 after the upgrade.
		assertEquals(Arrays.asList(Arrays.asList("Alt", "705")), rows(10, null, null, "tagname", "messageident"));
		// The used-values table exists after the upgrade but is empty.
		assertEquals(0, rows(70, null, null, "value").size());
	}

	@Test
	public void upgradeFromVersions2And3KeepsTheBookingTypes() {
		for (int version = 2; version <= 3; version++) {
			// Each version starts without a file, so the upgrade runs on an old database and not
			// on the one left by the previous pass.
			app.deleteDatabase("yellowtimemanager.db");
			oldDatabase(version, version == 3);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("yellowtimemanager.db").getPath(), null, 0);
			// Versions 2 and 3 already had a bookingtypes table, and its one row must come through
			// the upgrade unchanged.
			db.execSQL("create table bookingtypes (_id integer primary key, key text not null, type integer not null, title text not null)");
			db.execSQL("insert into bookingtypes values (1, 'ZE01-G-', 0, 'Gehen')");
			db.close();

			assertEquals(Arrays.asList(Arrays.asList("Gehen")), rows(60, null, null, "title"));
			// Version 3 keeps its stored 704, while version 2 had no column and gets 705.
			assertEquals(Arrays.asList(Arrays.asList("Alt", version == 3 ? "704" : "705")), rows(10, null, null, "tagname", "messageident"));
			assertEquals(0, rows(70, null, null, "value").size());
			// Without a new provider, the second pass would query the first pass's database.
			reopenProvider();
		}
	}

	@Test
	public void nextRaisesTheTryCounterOfReadyRowsOnly() {
		resolver.insert(uri(10), queueRow(25, "Wartet", 1));
		resolver.insert(uri(10), queueRow(50, "Bereit", 2));
		resolver.insert(uri(10), queueRow(100, "Fertig", 3));

		// Path ACTION_MESSAGEQUEUE_NEXT returns all three rows, but it raises trycounter only on
		// the row in state 50.
		assertEquals(3, rows(WorktTimeContentProvider.ACTION_MESSAGEQUEUE_NEXT, null, null, "_id").size());
		// Sorting by createdon returns the rows in insertion order: 1, 2, 3.
		assertEquals(Arrays.asList(Arrays.asList("Wartet", "0"), Arrays.asList("Bereit", "1"), Arrays.asList("Fertig", "0")),
				rows(10, null, "createdon", "tagname", "trycounter"));
	}

	@Test
	public void noNotifyUpdatesWithoutTellingObservers() {
		resolver.insert(uri(10), queueRow(50, "Bereit", 1));
		final List<Boolean> changes = new ArrayList<Boolean>();
		// The observer records every change notified on the queue path, without descendants.
		resolver.registerContentObserver(uri(10), false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes.add(selfChange);
			}
		});
		ContentValues done = new ContentValues();
		done.put("state", 100);

		// The update reaches the one row but notifies nobody, and inserting on this path returns
		// null.
		assertEquals(1, resolver.update(uri(WorktTimeContentProvider.ACTION_MESSAGEQUEUE_NO_NOTIFY), done, null, null));
		assertEquals(0, changes.size());
		assertNull(resolver.insert(uri(WorktTimeContentProvider.ACTION_MESSAGEQUEUE_NO_NOTIFY), queueRow(50, "x", 1)));
		// An update on the ordinary path does notify, which shows the observer itself works.
		resolver.update(uri(10), done, null, null);
		assertTrue(changes.size() > 0);
	}

	@Test
	public void applyBatchRollsBackWhenOneOperationFails() throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(uri(10)).withValues(queueRow(50, "Erste", 1)).build());
		ContentValues broken = queueRow(50, "Zweite", 2);
		// Dropping content makes the second insert fail, and the first insert must be rolled back
		// with it.
		broken.remove("content");
		ops.add(ContentProviderOperation.newInsert(uri(10)).withValues(broken).build());
		try {
			resolver.applyBatch(WorktTimeContentProvider.AUTHORITY, ops);
			fail("the batch must fail");
		}
		catch (RuntimeException | OperationApplicationException expected) {
		}
		assertEquals(0, rows(10, null, null, "_id").size());

		// With the bad operation removed, the same list applies and leaves one row.
		ops.remove(1);
		resolver.applyBatch(WorktTimeContentProvider.AUTHORITY, ops);
		assertEquals(1, rows(10, null, null, "_id").size());
	}

	/** A database as an older app version left it, with one message queue row. */
	private void oldDatabase(int version, boolean withMessageIdent) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("yellowtimemanager.db"), null);
		// Mirrors the old queue table; the messageident column is added only when withMessageIdent
		// is set, which the tests use for version 3.
		db.execSQL("create table messagequeue (_id integer primary key autoincrement, state integer not null, createdon integer not null, "
				+ "tagname text not null, key text not null, keyname text not null, msgid integer, gps text, content text not null, "
				+ "trycounter integer not null, gpstimeout integer not null" + (withMessageIdent ? ", messageident integer" : "") + ")");
		db.execSQL("insert into messagequeue (state, createdon, tagname, key, keyname, content, trycounter, gpstimeout"
				+ (withMessageIdent ? ", messageident" : "") + ") values (100, 1, 'Alt', '4711', 'Max', 'PNA', 0, 0"
				+ (withMessageIdent ? ", 704" : "") + ")");
		// The stored version is the point the provider's upgrade starts from on its next open.
		db.setVersion(version);
		db.close();
	}

	/** The provider keeps its open database; a new one opens the next old file. */
	private void reopenProvider() {
		org.robolectric.Robolectric.setupContentProvider(WorktTimeContentProvider.class, WorktTimeContentProvider.AUTHORITY);
	}
}
