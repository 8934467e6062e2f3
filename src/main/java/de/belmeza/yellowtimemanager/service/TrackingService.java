/*
 * Handles a request on the IntentService worker thread and builds a position report message from
 * the configured GPS interval and the stored user. If the GPS provider is on and the interval is
 * non-zero, it prepares a message carrying the interval; if GPS is off, it prepares a message
 * saying the report is impossible. An optional ResultReceiver passed in the intent gets status
 * codes along the way. Exceptions from the work are caught, logged and reported to that receiver
 * rather than ending the service.
 */
package de.belmeza.yellowtimemanager.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.portal.HistoryInfo;
import de.belmeza.yellowtimemanager.portal.PortalMessage;

public class TrackingService extends IntentService
{
	/* -------------------------------------------------------------------------------------------------------------------------
	 *  Konstanten
	 * -------------------------------------------------------------------------------------------------------------------------*/
	public static final String EXTRA_STATUS_RECEIVER = "de.belmeza.yellowtimemanager.extra.STATUS_RECEIVER";
	/**
	 * Sent first, before the work starts.
	 */
	public static final int STATUS_RUNNING = 1;
	/**
	 * Sent only when doFunction throws, with the exception text under Intent.EXTRA_TEXT.
	 */
	public static final int STATUS_ERROR = 2;
	/**
	 * Sent last, after a success and also after an error.
	 */
	public static final int STATUS_FINISHED = 3;

	protected static final String TAG = "TrackingService";


	/* -------------------------------------------------------------------------------------------------------------------------
     *  Konstruktor
     * -------------------------------------------------------------------------------------------------------------------------*/
	public TrackingService()
	{
		super(TAG);
	}


    /* -------------------------------------------------------------------------------------------------------------------------
     *  Events
     * -------------------------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
		Log.d(TAG, "onHandleIntent() Receiver: " + receiver);

		// The receiver is optional; every send is guarded because callers may start the service
		// without one.
		if (receiver != null) receiver.send(STATUS_RUNNING, Bundle.EMPTY);

		// Die eigentliche Funktion ausführen
		try	{ doFunction(intent); }
		catch (Exception e)
		{
			Log.wtf(TAG, "doFunction()", e);
			if (receiver != null)
			{
				Bundle bundle = new Bundle();
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(STATUS_ERROR, bundle);
			}
		}
		// Sits outside the try block, so a caller sees ERROR followed by FINISHED when the work
		// fails.
		if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);
	}


	/* -------------------------------------------------------------------------------------------------------------------------
	 *  Funktionen
	 * -------------------------------------------------------------------------------------------------------------------------*/
	private void doFunction(Intent intent) throws Exception
	{
		// Read before the GPS check, so the disabled-GPS message also contains the interval, even
		// when it is 0.
		int interval = ConfigurationManager.Gps.getIntervalMinutes();
		ConfigurationManager.User user = ConfigurationManager.User.getUser();

		HistoryInfo histinfo = new HistoryInfo();
		LocationManager manager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Log.d(TAG, "doFunction() Inteval: " + interval);

			// With GPS on but an interval of 0, no message is prepared at all.
			if (interval == 0) return;

			// An interval of 15 gives "Positionsmeldung (alle 15 min)".
			histinfo.Description = String.format("Positionsmeldung (alle %s min)", interval);
			histinfo.Key = user.KeyNumber;
			histinfo.Username = user.Username;

			// The interval is passed as text; any exception from prepare reaches the catch in
			// onHandleIntent.
			PortalMessage.prepare((short) 203, String.valueOf(interval), true, true, histinfo);
		}
		else
		{
			histinfo.Description = "Positionsmeldung nicht möglich (GPS deaktiviert).";
			histinfo.Key = user.KeyNumber;
			histinfo.Username = user.Username;

			// Unlike the enabled branch, this message is prepared even when the interval is 0.
			PortalMessage.prepare((short) 9980, "Positionsmeldung (alle " + interval + " min) nicht möglich. Der GPS-Empfänger ist deaktiviert.", true, false, histinfo);
		}
	}
}
