/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts to OnTrackIntervalReceiver. Both
 * public methods look up the one PendingIntent identified by that receiver intent and request code
 * 0, so rescheduling replaces the earlier alarm instead of adding a second one. The context is
 * held only weakly, so every call needs the context to still be alive when it runs.
 */
package de.belmeza.yellowtimemanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.receiver.OnTrackIntervalReceiver;

import java.lang.ref.WeakReference;

public class TrackingManager
{
	// ------------------------------------------------------------------------------------------------------------------------------------
	//  Membervariablen
	// ------------------------------------------------------------------------------------------------------------------------------------
	private final WeakReference<Context> mContext;

	// ------------------------------------------------------------------------------------------------------------------------------------
	//  Konstruktor
	// ------------------------------------------------------------------------------------------------------------------------------------
	public TrackingManager(Context context)
	{
		mContext = new WeakReference<>(context);
	}
		
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	//  Public Methoden
	// ------------------------------------------------------------------------------------------------------------------------------------
	public void setSyncAlarm(int minuteInterval)
	{
		// A trigger offset of 0 makes the first alarm fire right away.
		setSyncAlarm(minuteInterval, 0);
	}

	/**
	 * The interval is in minutes and trigger is a millisecond offset from now for the first
	 * firing; an interval of 0 only cancels.
	 */
	public void setSyncAlarm(int minuteInterval, long trigger)
	{
		if (Logger.get().isEnabled()) Logger.get().d("TrackingManager", "setSyncAlarm() Interval: " + minuteInterval);
		AlarmManager am = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmPendingIntent();

		// FLAG_NO_CREATE lookups return null when no matching PendingIntent exists yet, so one is
		// created here.
		if (pi == null)
			pi = createAlarmPendingIntent();

		// Cancelling first removes any earlier schedule, so a changed interval replaces the old
		// alarm rather than running beside it.
		am.cancel(pi);

		if (minuteInterval != 0)
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + trigger, 60000 * minuteInterval, pi);
	}

	public void cancelSyncAlarm()
	{
		if (Logger.get().isEnabled()) Logger.get().d("TrackingManager", "cancelSyncAlarm()");
		Context context = getContext();
		PendingIntent localPendingIntent = getAlarmPendingIntent();
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Nothing is created here: if no matching PendingIntent exists, no alarm can be pending
		// and the cancel is skipped.
		if (localPendingIntent != null) am.cancel(localPendingIntent);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//  Private Methoden
	// ------------------------------------------------------------------------------------------------------------------------------------
	private PendingIntent getAlarmPendingIntent()
	{
		Context context = getContext();
		Intent intent = new Intent(context, OnTrackIntervalReceiver.class);
		// Uses the same intent and request code 0 as createAlarmPendingIntent, so both methods
		// resolve to the same PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
	}

	private PendingIntent createAlarmPendingIntent()
	{
		Context context = getContext();
		Intent intent = new Intent(context, OnTrackIntervalReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//  Getter und Setter
	// ------------------------------------------------------------------------------------------------------------------------------------
	protected Context getContext() { return mContext.get(); }
}
