/*
 * On every broadcast, starts TrackingService with an explicit intent and ignores the incoming
 * intent's action and extras. Any exception from starting the service is logged with Log.wtf and
 * not rethrown.
 */
package de.belmeza.yellowtimemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.service.TrackingService;

public class OnTrackIntervalReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("OnTrackIntervalReceiver", "onReceive()");
        try
        {
            if (Logger.get().isEnabled()) Logger.get().d("OnTrackIntervalReceiver", "onReceive()");
            Intent sync = new Intent(context, TrackingService.class);
            // Each call hands a new start request to the same service class, so repeated alarms do
            // not create extra receivers.
            context.startService(sync);
        }
        catch(Exception e)
        {
            Log.wtf("OnTrackIntervalReceiver","onReceive()", e);
        }
    }
}
