/*
 * Drives the shared Logger through its two appenders: FileAppender writes to a file on external
 * storage, and HandleAppender posts each entry as a Message to a Handler. An entry is a padded
 * level label, a timestamp, the tag in brackets and the text, with a thrown exception appended
 * after " - ". Because Logger.get() returns the same instance to every test, tearDown removes all
 * appenders after each one.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.belmeza.yellowtimemanager.logger.FileAppender;
import de.belmeza.yellowtimemanager.logger.HandleAppender;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

/** The logging library. */
@RunWith(AppTestRunner.class)
public class LoggerTest {

	@After
	public void tearDown() {
		Logger.get().removeAllAppender();
	}

	@Test
	public void fileAppenderWritesLevelsAtOrAboveItsLevelAndVerboseAlways() throws Exception {
		// FileAppender writes to external storage, so the storage must be mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Logger.get().addAppender(new FileAppender());
		// With WARN as the level, debug and info are dropped while verbose is still written, so
		// three lines remain.
		Logger.get().setLogLevelAll(Log.WARN);

		Logger.get().v("Tag", "verbose");
		Logger.get().d("Tag", "debug");
		Logger.get().i("Tag", "info");
		Logger.get().w("Tag", "warn");
		Logger.get().e("Tag", "error", new IllegalStateException("kaputt"));

		// The default file is timerecorder.log in the external storage directory.
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "timerecorder.log").toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("[Verbose] ") && lines.get(0).endsWith("[Tag] verbose"));
		assertTrue(lines.get(1).startsWith("[Warn   ] ") && lines.get(1).endsWith("[Tag] warn"));
		assertTrue(lines.get(2).endsWith("[Tag] error - java.lang.IllegalStateException: kaputt"));
	}

	@Test
	public void fileAppenderStartsANewFileOncePastItsMaximumSize() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileAppender appender = new FileAppender();
		appender.setFileName("roll.log");
		// A maximum size of 1 against a 1,048,576-character entry means the first entry alone
		// exceeds it.
		appender.setMaxFileSize(1);
		Logger.get().addAppender(appender);
		char[] big = new char[1024 * 1024];
		Arrays.fill(big, 'x');
		File file = new File(Environment.getExternalStorageDirectory(), "roll.log");

		Logger.get().e("Tag", new String(big));
		// The first entry is written in full, so the file is already past the limit.
		assertTrue(file.length() > 1024 * 1024);
		Logger.get().e("Tag", new String(big));
		// The next entry finds the file oversized and leaves an empty file behind instead of
		// appending to it.
		assertEquals(0, file.length());
		Logger.get().e("Tag", "danach");
		// The entry after that lands in the fresh file.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().endsWith("[Tag] danach"));
	}

	@Test
	public void handleAppenderDeliversEntriesOnItsHandlerOnceAndUntilRemoved() {
		final List<String> delivered = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				delivered.add((String) msg.obj);
			}
		};
		HandleAppender appender = new HandleAppender(handler);
		// This appender accepts only ERROR and above, apart from verbose, which every appender
		// lets through.
		appender.setLogLevel(Log.ERROR);
		Logger.get().addAppender(appender);
		// A second HandleAppender on the same handler doubles nothing: only two entries arrive in
		// the end.
		Logger.get().addAppender(new HandleAppender(handler));
		assertTrue(Logger.get().isEnabled());

		Logger.get().w("Tag", "warn");
		Logger.get().a("Tag", "assert");
		Logger.get().v("Tag", "verbose");
		// Entries are posted to the main looper, so nothing arrives until the looper is idled.
		assertEquals(0, delivered.size());
		shadowOf(Looper.getMainLooper()).idle();
		// Warn is below ERROR and dropped, while assert and verbose arrive in the order they were
		// logged.
		assertEquals(2, delivered.size());
		assertTrue(delivered.get(0).startsWith("[Assert ] ") && delivered.get(0).endsWith("[Tag] assert"));
		assertTrue(delivered.get(1).startsWith("[Verbose] "));

		// Removal goes by class and takes every HandleAppender. With no appender left, isEnabled
		// turns false and later entries reach no handler.
		Logger.get().removeAppender(HandleAppender.class);
		assertFalse(Logger.get().isEnabled());
		Logger.get().a("Tag", "weg");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, delivered.size());
	}
}
