/*
 * Sets up the periodic GPS tracking alarm whenever this receiver gets a broadcast; the intent
 * itself is never read. It passes the configured GPS interval in minutes to
 * TrackingManager.setSyncAlarm. Any exception is logged with Log.wtf and swallowed, so onReceive
 * always returns normally.
 */
package de.belmeza.yellowtimemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.belmeza.yellowtimemanager.configuration.ConfigurationManager;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.service.TrackingManager;

public class OnBootReceiver extends BroadcastReceiver
{
    /**
     * Passed to setSyncAlarm as the value for the first trigger, next to the interval.
     */
    private static final long FIRST_TRIGGER = 60000;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("OnBootReceiver", "onReceive()");
        try
        {
            if (Logger.get().isEnabled()) Logger.get().d("OnBootReceiver", "onReceive() " + ConfigurationManager.Gps.getIntervalMinutes());
            TrackingManager alarmManager = new TrackingManager(context);
            // Set our gps tracking
            alarmManager.setSyncAlarm(ConfigurationManager.Gps.getIntervalMinutes(), FIRST_TRIGGER);
        }
        catch (Exception e)
        {
            Log.wtf("OnBootReceiver", "onReceive()", e);
        }
    }
}
