/*
 * Tests the history tab of HomeActivity against six queue rows inserted in setUp. Five are
 * bookings spread over today and yesterday; the sixth carries messageident 705 and is never
 * listed, so the list shows two day headers and five bookings. Helpers read what each row
 * displays, fire long clicks to select rows, and tap views by their text anywhere in the window,
 * such as the action mode's buttons. Each interaction idles the main looper before the next check.
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.model.LatLng;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.activities.MapOverviewActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The booking history by day, selection, delete with undo, and the way to the map. */
@RunWith(AppTestRunner.class)
public class HistoryTest {
	private Application app;
	private HomeActivity home;
	private ListView list;
	private long today;
	private long yesterday;

	/**
	 * Inserts one queue row, overriding queueRow's values with the given gps text, content and
	 * messageident.
	 */
	private void booking(int state, String tagname, long createdOn, String gps, String content, int messageIdent) {
		ContentValues values = AppFixture.queueRow(state, tagname, createdOn);
		values.put("gps", gps);
		values.put("content", content);
		values.put("messageident", messageIdent);
		app.getContentResolver().insert(AppFixture.uri(10), values);
	}

	@Before
	public void setUp() throws Exception {
		app = AppFixture.start("353627074455661");
		// Noon keeps both one-hour offsets on their own day: today - 3600000 is 11:00 today, and
		// yesterday - 3600000 is 11:00 yesterday.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		today = day.getTimeInMillis();
		yesterday = today - 24 * 3600000L;
		// The first two gps fields, 13.4 and 52.5, are what the map test expects as longitude and
		// latitude.
		booking(100, "Kommen", today - 3600000, "13.4|52.5|6|0.0|0.0|1", "PNA|||81|1|ZE01-K-4711|*", 704);
		booking(25, "Pause Beginn", today - 1800000, null, "PNA|||81|1|ZE01-X-4711|*", 704);
		// The content carries the project number as character entities, and the list must show it
		// as P-17/A.
		booking(50, "Projekt Beginn", today - 600000, "0.0|0.0|0|0.0|0.0|0", "PNA|||82||ZE01-B-4711-P&#45;17&#8260;A|*", 704);
		booking(-1, "Gehen", yesterday, null, "PNA|||81|1|ZE01-G-4711|*", 704);
		booking(100, "Kommen", yesterday - 3600000, null, "PNA|||81|1|ZE01-K-4711|*", 704);
		// This row is done but never listed, which is why the list holds 7 entries and not 8.
		booking(100, "Altlast", yesterday, null, "x", 705);

		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActionBar bar = home.getSupportActionBar();
		// Tab 1 holds the history list, and the wait for 7 entries covers two day headers and five
		// bookings.
		bar.selectTab(bar.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) home.findViewById(android.R.id.list);
		AppFixture.idleUntil(() -> list.getCount() == 7, 5000);
	}

	/** What each row shows: a day header, or time, title and state. */
	private List<String> shown() {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Header rows are plain TextViews, while booking rows hold time and two text fields.
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof TextView) shown.add(((TextView) row).getText().toString());
			else shown.add(((TextView) row.findViewById(R.id.tvHistoryItem_Time)).getText() + " " + ((TextView) row.findViewById(R.id.tvHistoryItem_Text1)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.tvHistoryItem_Text2)).getText());
		}
		return shown;
	}

	private void longClick(int position) {
		// Calls the listener directly without a view, then idles so that the selection or toast
		// appears.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view, in the action mode's bar for instance, with this text. */
	private static View find(View view, String text) {
		// Searches depth first and returns the first match; hidden views are skipped so that a
		// label that is not on screen does not match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the shown view with this text and lets the main looper run. */
	private void tap(String text) {
		find(home.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void historyListsDaysStatesAndProjectNumbersAndFollowsChanges() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMANY);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.GERMANY);
		// Newest first within each day, with the state shown as text: 50 is Wartet auf Versand, 25
		// Wartet auf GPS, 100 Synchronisierung abgeschlossen and -1 fehlerhaft.
		assertEquals(Arrays.asList(
				day.format(today),
				time.format(today - 600000) + " Projekt Beginn / P-17/A - Wartet auf Versand",
				time.format(today - 1800000) + " Pause Beginn - Wartet auf GPS",
				time.format(today - 3600000) + " Kommen - Synchronisierung abgeschlossen",
				day.format(yesterday),
				time.format(yesterday) + " Gehen - Synchronisierung fehlerhaft",
				time.format(yesterday - 3600000) + " Kommen - Synchronisierung abgeschlossen"), shown());

		ContentValues sent = new ContentValues();
		sent.put("state", 100);
		// A change made through the resolver must refresh the open list without reopening the tab.
		app.getContentResolver().update(AppFixture.uri(10), sent, "tagname = ?", new String[] {"Projekt Beginn"});
		AppFixture.idleUntil(() -> shown().get(1).endsWith("Synchronisierung abgeschlossen"), 5000);
	}

	@Test
	public void completedRowsAreSelectedDeletedInOneBatchAndUndone() throws Exception {
		// Position 2 is Pause Beginn in state 25, which cannot be selected and only shows a toast.
		longClick(2);
		assertEquals("Buchung nicht abgeschlossen.", ShadowToast.getTextOfLatestToast());
		// Position 3 is today's completed Kommen and opens the action mode with count 1. Select
		// all then raises it to 2, the two state-100 bookings shown.
		longClick(3);
		assertNotNull(find(home.getWindow().getDecorView(), "1"));
		tap("Alle auswählen");
		assertNotNull(find(home.getWindow().getDecorView(), "2"));
		tap("Löschen");
		AppFixture.idleUntil(() -> list.getCount() == 5, 5000);
		// Both listed state-100 bookings are gone, but the unlisted 705 row in state 100 stays.
		assertEquals(Arrays.asList(Arrays.asList("-1"), Arrays.asList("25"), Arrays.asList("50"), Arrays.asList("100")), rows(10, null, "state", "state"));

		View undoBar = home.findViewById(R.id.undobar);
		assertEquals(View.VISIBLE, undoBar.getVisibility());
		assertEquals("2 gelöscht.", ((TextView) home.findViewById(R.id.undobar_message)).getText());
		// Undo restores both rows: six rows in the database and seven list entries again.
		home.findViewById(R.id.undobar_button).performClick();
		assertEquals(View.GONE, undoBar.getVisibility());
		AppFixture.idleUntil(() -> list.getCount() == 7, 5000);
		assertEquals(6, rows(10, null, null, "_id").size());

		longClick(3);
		tap("Löschen");
		AppFixture.idleUntil(() -> list.getCount() == 6, 5000);
		assertEquals(View.VISIBLE, undoBar.getVisibility());
		// Without undo, the bar hides itself within five seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, undoBar.getVisibility());
	}

	@Test
	public void selectedBookingIsDeletedAfterTheListReloadedWithANewRow() throws Exception {
		// Position 6 is yesterday's Kommen. The new Pause Ende at 11:30 lands between Gehen and it
		// and pushes it down a row, so deletion must follow the booking and not the position.
		longClick(6);
		booking(100, "Pause Ende", yesterday - 1800000, null, "PNA|||81|1|ZE01-Y-4711|*", 704);
		AppFixture.idleUntil(() -> list.getCount() == 8, 5000);
		tap("Löschen");
		AppFixture.idleUntil(() -> list.getCount() == 7, 5000);
		// Yesterday's Kommen is gone, while Pause Ende and the unlisted 705 row remain.
		assertEquals(Arrays.asList(Arrays.asList("Pause Ende"), Arrays.asList("Altlast")), rows(10, "createdon <= " + yesterday + " and state = 100", "createdon", "tagname"));
	}

	@Test
	public void rowWithAFixOpensItsMapAndOthersNothing() {
		// Pause Beginn has no gps text, so clicking it starts nothing.
		shadowOf(list).performItemClick(2);
		assertNull(shadowOf(home).getNextStartedActivity());

		shadowOf(list).performItemClick(3);
		android.content.Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals(MapOverviewActivity.class.getName(), map.getComponent().getClassName());
		// The gps text is read as longitude then latitude. Title and creation time travel as
		// extras too.
		LatLng position = map.getParcelableExtra("latlng");
		assertEquals(52.5, position.latitude, 0);
		assertEquals(13.4, position.longitude, 0);
		assertEquals("Kommen", map.getStringExtra("title"));
		assertEquals(today - 3600000, ((Calendar) map.getSerializableExtra("date")).getTimeInMillis());
	}
}
