/*
 * Composes outgoing portal frames and decodes incoming ones, keeping a shared last GPS position
 * that setGps writes and frame completion reads. prepare without queue returns a finished frame at
 * once. prepare with queue, and addPNA, write a queue row and start the location or communication
 * worker instead. processYFC switches on the five-digit type of an incoming frame, either to
 * replace all booking types or to change the GPS interval. Message ids come from a counter kept in
 * the default shared preferences, and calls to it are serialised.
 */
package de.belmeza.yellowtimemanager.portal;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.database.BookingTypeTable;
import de.belmeza.yellowtimemanager.database.MessagequeueTable;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.service.CommunicationService;
import de.belmeza.yellowtimemanager.service.TrackingManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds the frames sent to the portal and applies the messages it sends back.
 * <p>
 * Device frame: &YFC&lt;imei 9&gt;&lt;type 5&gt;&lt;version 4&gt;&lt;msgid 5&gt;&lt;yyMMddHHmmss&gt;;&lt;gps&gt;;&lt;content&gt;&YFE.
 * Queued frames are stored without msgid and GPS; completePortalMessage adds both when the frame
 * is sent. Portal message: &YFC&lt;type 5&gt;&lt;ident 10&gt;&lt;payload&gt;&YFE.
 */
public class PortalMessage {
	private static final String TAG = "PortalMessage";

	/**
	 * How long a queued message waits for a GPS fix before it is sent with the last known
	 * position.
	 */
	private static final long GPS_WAIT = 30000;
	/**
	 * Ids wrap from 99999 back to 1, so they always fit the five-digit field.
	 */
	private static final int MAX_MESSAGE_ID = 99999;
	private static final String KEY_MESSAGE_ID = "portal_message_id";
	private static final int MESSAGEIDENT_HISTORY = 704;

	private static final short TYPE_BOOKINGTYPES = 1;
	private static final short TYPE_GPS_INTERVAL = 2;

	/**
	 * This starts as an all-zero position. A frame completed before the first setGps therefore
	 * carries "0.0|0.0|0|0.0|0.0|0".
	 */
	private static GpsPosition mGps = new GpsPosition();

	/**
	 * setGps and getGps are synchronized on the class, so a reader sees the latest reference
	 * published by any thread.
	 */
	public static synchronized void setGps(GpsPosition gps) {
		mGps = gps;
	}

	private static synchronized GpsPosition getGps() {
		return mGps;
	}

	/**
	 * Without queue the whole frame is returned with message id 0 and the current position (the
	 * init frame). With queue the frame is stored in the message queue and the worker that
	 * handles it next is started.
	 */
	public static String prepare(short type, String content, boolean queue, boolean gps, HistoryInfo info) {
		String frame = frame(type, System.currentTimeMillis(), content);

		// Nothing is stored on this path and no message id is consumed.
		if (!queue) return completePortalMessage(0, frame, getGps().toGpsString());

		enqueue(frame, gps, info);
		// The frame returned here still lacks the message id and the GPS text.
		return frame;
	}

	/**
	 * Queues a booking as PNA text; CommunicationWorker frames it with translateOldMessages.
	 */
	public static void addPNA(String pna, boolean queue, boolean gps, HistoryInfo info) {
		if (queue) enqueue(pna, gps, info);
	}

	/**
	 * Frames a PNA text such as "PNA|||81|1|ZE01-K-4711|*": its fourth field is the message type
	 * (81 or 82) and createdOn is the booking time. Other text gives "".
	 */
	public static String translateOldMessages(int msgId, String pna, long createdOn) {
		// Example: "PNA|||81|1|ZE01-K-4711|*" splits into seven fields: "PNA", "", "", "81", "1",
		// "ZE01-K-4711" and "*". fields[3] is therefore "81".
		String[] fields = pna.split("\\|");

		if (!pna.startsWith("PNA|") || fields.length < 5 || !(fields[3].equals("81") || fields[3].equals("82"))) {
			if (Logger.get().isEnabled()) Logger.get().e(TAG, "translateOldMessages() Invalid PNA " + msgId + ": " + pna);
			return "";
		}

		// The whole PNA text, including its "PNA|" prefix, becomes the frame content. Callers must
		// handle the "" returned for invalid text.
		return frame(Short.parseShort(fields[3]), createdOn, pna);
	}

	/**
	 * Puts the message id in front of the time and the GPS text between the two ';'.
	 */
	public static String completePortalMessage(int msgId, String frame, String gps) {
		// The time field is 12 characters right before the first ';', so idStart is where the time
		// begins. Example: with a 9-character IMEI the header fills 22 characters, ';' is at index
		// 34, gpsStart is 35 and idStart is 22. The result is the header, then "00042", then the
		// time and ";", then the GPS text, then ";content&YFE". A second call on the same frame
		// inserts another id, so apply it once per frame.
		int gpsStart = frame.indexOf(';') + 1;
		int idStart = gpsStart - 13;

		return frame.substring(0, idStart) + String.format(Locale.GERMANY, "%05d", msgId)
				+ frame.substring(idStart, gpsStart) + (gps == null ? "" : gps) + frame.substring(gpsStart);
	}

	/**
	 * Applies one portal message. A malformed message throws, so it is not acknowledged and the
	 * portal sends it again.
	 */
	public static void processYFC(String line) {
		// Characters 4..8 hold the type and 9..18 an ident, which is skipped; the payload runs up
		// to the last "&YFE". Example: "&YFC00002" followed by ten ident characters and then
		// "15&YFE" gives type 2 and payload "15". A missing "&YFE" makes substring throw.
		int type = Integer.parseInt(line.substring(4, 9));
		String payload = line.substring(19, line.lastIndexOf("&YFE"));
		Context context = YellowTimeManagerApplication.getAppContext();

		if (Logger.get().isEnabled()) Logger.get().d(TAG, "processYFC() Type " + type + ": " + payload);

		switch (type) {
			case TYPE_BOOKINGTYPES:
				setBookingTypes(context, payload);
				break;

			case TYPE_GPS_INTERVAL:
				// A non-numeric payload throws NumberFormatException. The interval is saved before
				// the alarm is rescheduled with it.
				int minutes = Integer.parseInt(payload.trim());
				ConfigurationManager.Gps.setIntervalMinutes(minutes);
				new TrackingManager(context).setSyncAlarm(minutes);
				break;

			default:
				if (Logger.get().isEnabled()) Logger.get().w(TAG, "processYFC() Unknown type " + type);
				break;
		}
	}

	/**
	 * Replaces all booking types with "key;type;title|key;type;title|...", numbered 1..n in that
	 * order, in one batch.
	 */
	private static void setBookingTypes(Context context, String payload) {
		Uri uri = Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_BOOKINGTYPE);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String[] entries = payload.split("\\|");

		// The delete without a selection comes first in the batch, so the table is left holding
		// exactly the payload's entries.
		ops.add(ContentProviderOperation.newDelete(uri).build());
		for (int i = 0; i < entries.length; i++) {
			// Limit 3 keeps any further ';' inside the title: "K1;1;Arbeit; Pause" gives key "K1",
			// type 1 and title "Arbeit; Pause". A short entry or a non-numeric type throws while
			// the batch is still being built, so nothing is deleted.
			String[] fields = entries[i].split(";", 3);

			ops.add(ContentProviderOperation.newInsert(uri)
					.withValue(BookingTypeTable.COLUMN_ID, i + 1)
					.withValue(BookingTypeTable.COLUMN_KEY, fields[0])
					.withValue(BookingTypeTable.COLUMN_TYPE, Integer.valueOf(fields[1]))
					.withValue(BookingTypeTable.COLUMN_TITLE, fields[2])
					.build());
		}

		try {
			context.getContentResolver().applyBatch(WorktTimeContentProvider.AUTHORITY, ops);
		}
		catch (Exception e) {
			// Wrapping the exception as unchecked lets a storage failure reach processYFC's caller
			// the same way malformed input does.
			throw new IllegalStateException("Booking types not stored", e);
		}
	}

	private static String frame(short type, long time, String content) {
		// Example: type 81 and versionCode 12 give "0008100012". A versionCode above 9999 prints
		// more than four digits and shifts every later field. The time is formatted in the default
		// time zone, and a new SimpleDateFormat is made per call because that class is not
		// thread-safe.
		return "&YFC" + YellowTimeManagerApplication.cryptedImei
				+ String.format(Locale.GERMANY, "%05d%04d", type, YellowTimeManagerApplication.versionCode)
				+ new SimpleDateFormat("yyMMddHHmmss", Locale.GERMANY).format(time)
				+ ";;" + content + "&YFE";
	}

	/**
	 * Stores a message for the history (messageident 704). With gps it waits in state 25 for a
	 * position until gpstimeout, otherwise it is ready to send (state 50).
	 */
	private static void enqueue(String content, boolean gps, HistoryInfo info) {
		// info must be non-null here, so prepare and addPNA accept null info only when queue is
		// false.
		Context context = YellowTimeManagerApplication.getAppContext();
		long now = System.currentTimeMillis();

		ContentValues values = new ContentValues();
		values.put(MessagequeueTable.COLUMN_STATE, gps ? MessagequeueTable.STATE_WAIT_OF_GPS : MessagequeueTable.STATE_READY_TO_SEND);
		// A gpstimeout of 0 marks rows that never wait for GPS. With gps the row waits at most
		// GPS_WAIT, 30 s from now.
		values.put(MessagequeueTable.COLUMN_GPSTIMEOUT, gps ? now + GPS_WAIT : 0);
		values.put(MessagequeueTable.COLUMN_CREATEDON, now);
		values.put(MessagequeueTable.COLUMN_TAGNAME, info.Description);
		values.put(MessagequeueTable.COLUMN_KEY, info.Key);
		values.put(MessagequeueTable.COLUMN_KEYNAME, info.Username);
		values.put(MessagequeueTable.COLUMN_MSGID, nextMessageId(context));
		values.put(MessagequeueTable.COLUMN_CONTENT, content);
		values.put(MessagequeueTable.COLUMN_TRYCOUNTER, 0);
		values.put(MessagequeueTable.COLUMN_MESSAGEIDENT, MESSAGEIDENT_HISTORY);

		context.getContentResolver().insert(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), values);

		// Rows waiting for a position wake the location worker; rows ready now wake the
		// communication worker.
		if (gps) CommunicationService.get().startLocationWorker();
		else CommunicationService.get().startCommunicationWorker();
	}

	/**
	 * Running message id 1..99999, kept across restarts.
	 */
	private static synchronized int nextMessageId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Example: a stored 0 gives 1, 41 gives 42, 99998 gives 99999, and 99999 gives 99999 %
		// 99999 + 1 = 1.
		int id = preferences.getInt(KEY_MESSAGE_ID, 0) % MAX_MESSAGE_ID + 1;

		// commit writes synchronously, and the method is synchronized on the class, so two threads
		// in this process never get the same id.
		preferences.edit().putInt(KEY_MESSAGE_ID, id).commit();
		return id;
	}
}
