/*
 * Books project time through ProjectNumberActivity, which is started with the booking's label,
 * tag, person key and name as extras. Sending queues a PNA message in the queue read through
 * rows(10, ...). A typed number is recorded with its time in the table read through rows(70, ...),
 * which the activity lists newest first for picking again. tearDown deletes messages still in
 * state 25, so a message waiting for GPS does not carry over into the next test.
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.activities.ProjectNumberActivity;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Project time with a typed, picked or no project number. */
@RunWith(AppTestRunner.class)
public class ProjectTimeTest {
	private ProjectNumberActivity project;

	@After
	public void tearDown() {
		RuntimeEnvironment.getApplication().getContentResolver().delete(AppFixture.uri(10), "state = 25", null);
	}

	/**
	 * These are the extras the activity needs; without them it refuses to send.
	 */
	private static Intent extras() {
		return new Intent(RuntimeEnvironment.getApplication(), ProjectNumberActivity.class)
				.putExtra("projectlabel", "Projekt Beginn").putExtra("projecttag", "ZE01-B-")
				.putExtra("personalkey", "4711").putExtra("personalname", "Max Mustermann");
	}

	/**
	 * Opens a fresh ProjectNumberActivity each time and keeps it in project for the assertions
	 * that follow.
	 */
	private void send(Intent intent, String number) {
		project = Robolectric.buildActivity(ProjectNumberActivity.class, intent).setup().get();
		((TextView) project.findViewById(R.id.editTextProject)).setText(number);
		shadowOf(project).clickMenuItem(R.id.menuProjectNumber_Send);
	}

	@Test
	public void projectNumberIsBookedRememberedAndReachesThePortal() throws Exception {
		HomeActivity home = AppFixture.home("352846070011223", "4711", "Max Mustermann");
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// PROJEKTZEIT is a heading row in the home list, and list positions are looked up by their
		// text.
		assertEquals("PROJEKTZEIT", ((TextView) list.getAdapter().getView(AppFixture.position(list, "PROJEKTZEIT"), null, list)).getText());
		shadowOf(list).performItemClick(AppFixture.position(list, "Projekt Beginn"));
		shadowOf(home).clickMenuItem(R.id.menuWorktime_Send);
		// Sending a project booking opens ProjectNumberActivity with this intent instead of
		// booking directly.
		Intent request = shadowOf(home).getNextStartedActivity();

		// Surrounding spaces are trimmed, so P-17/A is what gets stored.
		send(request, " P-17/A ");
		assertEquals("Projekt Beginn", ((TextView) project.findViewById(R.id.textViewProjectLabel)).getText());
		assertTrue(project.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(project).getResultCode());
		assertEquals(Arrays.asList(Arrays.asList("ZE01-B-", "P-17/A")), rows(70, null, null, "key", "value"));
		// In the content, the number's hyphen and slash appear as the numeric references &#45; and
		// &#8260;, and 82 marks a booking with a number.
		assertEquals(Arrays.asList("Projekt Beginn", "PNA|||82||ZE01-B-4711-P&#45;17&#8260;A|*"), rows(10, null, null, "tagname", "content").get(0));

		// Returning RESULT_OK to home shows the last state and marks the booking active in the
		// list.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
		TextView last = (TextView) home.findViewById(R.id.tvLastState);
		assertEquals(View.VISIBLE, last.getVisibility());
		assertEquals("Projekt Beginn (Aktiv)", ((TextView) list.getAdapter().getView(AppFixture.position(list, "Projekt Beginn"), null, list)).getText());

		// Fixes are fed until the message reaches state 100. By then the portal must have received
		// the frame with fix state 1 right before the payload.
		AppFixture.idleUntil(() -> {
			AppFixture.gpsFix(52.5, 13.4);
			return !rows(10, "state = 100", null, "_id").isEmpty();
		}, 40000);
		assertTrue(String.join("\n", AppFixture.received(YellowTimeManagerApplication.cryptedImei)).contains("|1;PNA|||82||ZE01-B-4711-P&#45;17&#8260;A|*&YFE"));
	}

	@Test
	public void usedNumbersMoveUpFillTheFieldBlankBooksWithoutNumberAndDeleteEmptiesThem() throws Exception {
		Application app = AppFixture.start("352846070099887");
		// B-2 carries the later timestamp, so the list shows it first and A-1 at position 1.
		for (String[] used : new String[][] {{"ZE01-B-", "A-1", "1000"}, {"ZE01-E-", "B-2", "2000"}}) {
			ContentValues values = new ContentValues();
			values.put("key", used[0]);
			values.put("value", used[1]);
			values.put("timestamp", Long.parseLong(used[2]));
			app.getContentResolver().insert(AppFixture.uri(70), values);
		}

		project = Robolectric.buildActivity(ProjectNumberActivity.class, extras()).setup().get();
		ListView list = (ListView) project.findViewById(android.R.id.list);
		// The used numbers load asynchronously, so the test waits for both entries.
		AppFixture.idleUntil(() -> list.getCount() == 2, 5000);
		shadowOf(list).performItemClick(1);
		assertEquals("A-1", ((TextView) project.findViewById(R.id.editTextProject)).getText().toString());
		shadowOf(project).clickMenuItem(R.id.menuProjectNumber_Send);
		// Sending A-1 again renews its timestamp, which moves it ahead of B-2.
		assertEquals(Arrays.asList(Arrays.asList("A-1"), Arrays.asList("B-2")), rows(70, null, "timestamp DESC", "value"));

		// A blank number books without a number. Nothing is added to the used numbers, and the
		// content uses type 81 with nothing after the tag.
		send(extras(), "  ");
		assertEquals(2, rows(70, null, null, "value").size());
		assertEquals("PNA|||81|1|ZE01-B-4711|*", rows(10, null, "_id DESC", "content").get(0).get(0));

		project = Robolectric.buildActivity(ProjectNumberActivity.class, extras()).setup().get();
		// Deleting asks for confirmation, and only the positive button empties the used numbers.
		shadowOf(project).clickMenuItem(R.id.menu_history_delete_projectnumber);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(70, null, null, "value").size());

		int queued = rows(10, null, null, "_id").size();
		// Without the extras the activity shows its error dialog and queues nothing, as the
		// unchanged row count proves.
		send(new Intent(app, ProjectNumberActivity.class), "C-3");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.activity_projectnumber_error), shadowOf(error).getMessage());
		assertEquals(queued, rows(10, null, null, "_id").size());
	}
}
