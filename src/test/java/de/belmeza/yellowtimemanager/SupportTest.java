/*
 * Exercises the support screen SupportActivitiy. Ticking activate_support asks a code challenge,
 * and a right answer turns on file logging with a timeout and a level kept in the default
 * SharedPreferences. Application start reads those values to turn logging back on. While support
 * logging is active, the log file can be neither sent nor deleted; with it off, sending uploads
 * the file to the portal and deleting removes it. Logger is shared, so tearDown removes its
 * appenders after each test.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import de.belmeza.yellowtimemanager.activities.SupportActivitiy;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Support logging with its code challenge, and the log file sent or deleted. */
@RunWith(AppTestRunner.class)
public class SupportTest {
	private Application app;
	private SharedPreferences preferences;
	private PreferenceFragment fragment;
	private File logFile;

	@Before
	public void setUp() throws Exception {
		// The log file lives on external storage, which must be mounted before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = AppFixture.start("867530012345678");
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		logFile = new File(Environment.getExternalStorageDirectory(), "timerecorder.log");
		// Every test starts on a freshly opened support screen.
		open();
	}

	@After
	public void tearDown() {
		Logger.get().removeAllAppender();
	}

	/**
	 * Builds a new activity each time, so the restart check sees a tick that comes from stored
	 * state.
	 */
	private void open() {
		SupportActivitiy support = Robolectric.buildActivity(SupportActivitiy.class).setup().get();
		fragment = (PreferenceFragment) support.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void click(String key) {
		// Resetting first makes the latest dialog afterwards the one this click opened.
		ShadowAlertDialog.reset();
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean ticked() {
		return ((CheckBoxPreference) fragment.findPreference("activate_support")).isChecked();
	}

	/** Ticks "activate_support" and answers the code with what the support would tell (or not). */
	private void activate(boolean rightAnswer) {
		click("activate_support");
		AlertDialog challenge = ShadowAlertDialog.getLatestAlertDialog();
		// The code consists of the digits in the challenge message.
		String code = shadowOf(challenge).getMessage().toString().replaceAll("\\D", "");
		// The expected answer is the code's first two digits times 14. A code starting with 37 is
		// answered 518, and 519 is the wrong answer.
		String answer = rightAnswer ? String.valueOf(Integer.parseInt(code.substring(0, 2)) * 14) : String.valueOf(Integer.parseInt(code.substring(0, 2)) * 14 + 1);
		((EditText) shadowOf(challenge).getView()).setText(answer);
		challenge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rightAnswerLogsForTwelveHoursAndSurvivesARestart() throws Exception {
		click("activate_support");
		// Tapping OK with nothing typed counts as a wrong answer and leaves the box unticked.
		AlertDialog challenge = ShadowAlertDialog.getLatestAlertDialog();
		challenge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ungültige Antwort.", ShadowToast.getTextOfLatestToast());
		assertFalse(ticked());
		activate(false);
		assertEquals("Ungültige Antwort.", ShadowToast.getTextOfLatestToast());
		assertFalse(Logger.get().isEnabled());

		long before = System.currentTimeMillis();
		activate(true);
		assertTrue(ticked());
		assertTrue(Logger.get().isEnabled());
		long timeout = preferences.getLong("log_timeout", 0);
		// Twelve hours are 43,200,000 ms, and the range allows for the activation's own run time.
		assertTrue(timeout >= before + 43200000 && timeout <= System.currentTimeMillis() + 43200000);
		// Level 2 is Log.VERBOSE, so every entry is written.
		assertEquals(2, preferences.getInt("log_level", 0));
		Logger.get().d("Test", "Eintrag");
		assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("[Test] Eintrag"));

		click("logfile_send");
		// While support logging is on, sending and deleting the log are both refused with the same
		// message.
		assertEquals(app.getString(R.string.pref_support_log_reset_active_log), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click("logfile_delete");
		assertEquals(app.getString(R.string.pref_support_log_reset_active_log), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		click("logfile_change_level");
		// Item 3 sets level 5, Log.WARN, so debug entries are dropped and warnings kept.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, preferences.getInt("log_level", 0));
		Logger.get().d("Test", "leise");
		Logger.get().w("Test", "laut");
		String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		assertFalse(log.contains("leise"));
		assertTrue(log.contains("laut"));

		// Removing the appenders and calling onCreate again acts like a restart. The stored
		// timeout still lies ahead, so logging comes back on.
		Logger.get().removeAllAppender();
		((YellowTimeManagerApplication) app).onCreate();
		assertTrue(Logger.get().isEnabled());
		open();
		assertTrue(ticked());
	}

	@Test
	public void withSupportOffTheLogFileIsSentOrDeleted() throws Exception {
		// Support is off here, so the log file is written directly to have something to send.
		Files.write(logFile.toPath(), "[Debug  ] 15.12.2026 08:00:00  [Test] gesendet\n".getBytes(StandardCharsets.UTF_8));
		click("logfile_send");
		AppFixture.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
		assertEquals("Die Logdatei wurde gesendet.", ShadowToast.getTextOfLatestToast());
		boolean stored = false;
		// The portal stores each upload under target/portal, named with the device id, and the
		// copy holds the line followed by \n\r.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("target", "portal"), "support-867530012345678-*.log")) {
			for (Path file : files) stored |= new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("[Test] gesendet\n\r");
		}
		assertTrue(stored);

		click("logfile_delete");
		// Deleting asks first and confirms with a message once the file is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Die Logdatei wurde gelöscht.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(logFile.exists());

		click("logfile_send");
		// A missing file and a file holding only whitespace are both refused, each with its own
		// reason.
		assertEquals("Die Logdatei konnte nicht gesendet werden. (Es ist keine Logdatei vorhanden.)", AppFixture.alertMessage());
		Files.write(logFile.toPath(), " \n".getBytes(StandardCharsets.UTF_8));
		click("logfile_send");
		assertEquals("Die Logdatei konnte nicht gesendet werden. (Die Logdatei ist leer.)", AppFixture.alertMessage());

		// With no active network, the connection is checked before the file, so the
		// whitespace-only file still present is not reported as empty.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click("logfile_send");
		assertEquals(app.getString(R.string.pref_settings_no_gprs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
