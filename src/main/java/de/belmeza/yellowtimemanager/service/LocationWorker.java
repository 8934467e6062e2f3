/*
 * A thread that gives pending message-queue rows a GPS position, then marks them ready to send. It
 * runs a LocationThread that keeps the latest fix from the platform's location and satellite
 * callbacks. Every 5 seconds it reloads the rows waiting for GPS. A row is stamped with the
 * current position once a fix exists or its gpstimeout has passed, and each stamp asks
 * CommunicationService to start sending. When no rows are waiting, the loop ends, isRunning turns
 * false and the listener thread is stopped.
 */
package de.belmeza.yellowtimemanager.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.database.MessagequeueTable;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.portal.GpsPosition;
import de.belmeza.yellowtimemanager.portal.PortalMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationWorker extends Thread {
	/**
	 * True from construction until run() ends, so CommunicationService never starts a second
	 * worker over a live one.
	 */
	private boolean _isRunning = true;
	private Context _ctx;
	/**
	 * Used only to format timeouts in log lines.
	 */
	private static final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
	
	public LocationWorker(Context ctx)
	{
		_ctx = ctx;
		this.setName("LocationWorker");
	}
	
	@Override
	public void run() {
		if(Logger.get().isEnabled()) Logger.get().d("LocationWorker", "run() Starts...");
		Vector<Bundle> queue = new Vector<Bundle>();
		
		// Started before the loop so location updates can arrive while rows are being read.
		LocationThread gps = new LocationThread(_ctx);
		gps.start();
		try
		{
			while(true)
			{
				// Rebuilt from the database each pass, so rows updated earlier drop out.
				queue.clear();
				Cursor msgCursor = _ctx.getContentResolver().query(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), 
                                                                   new String[]{"_id", "gpstimeout"}, 
                                                                   "state = ? ", 
                                                                   new String[] {String.valueOf(MessagequeueTable.STATE_WAIT_OF_GPS)}, 
                                                                   "gpstimeout asc ");
					
				// Rows come ordered by gpstimeout, earliest first.
				if(msgCursor.moveToFirst())
				{
					do
					{
						Bundle obj = new Bundle();
						obj.putInt("_id", msgCursor.getInt(msgCursor.getColumnIndex("_id")));
						obj.putLong("gpstimeout", msgCursor.getLong(msgCursor.getColumnIndex("gpstimeout")));
						
						queue.add(obj);
					}while(msgCursor.moveToNext());
				}
				msgCursor.close();
				
				// No rows wait for GPS, so the worker ends and the listener thread is stopped
				// below.
				if(queue.size() == 0)
				{
					_isRunning = false;
					break;
				}
				
				// A snapshot taken once per pass; every row handled in this pass gets the same
				// position.
				GpsPosition currentGps = gps.getPosition();
				
				if(Logger.get().isEnabled()) Logger.get().d("LocationWorker", "run() QueueSize: " + queue.size() + " GPS: " + currentGps.toString());
				
				for(Bundle b : queue)
				{
					int MsgId = b.getInt("_id");
					long GpsTimeout = b.getLong("gpstimeout");
					if(Logger.get().isEnabled()) Logger.get().d("LocationWorker", "run() MsgId " + MsgId + " Timeout: " + sd.format(GpsTimeout));
					
					// Wenn das Timeout vergangen ist oder ein GPS-Fix vorliegt
					if(GpsTimeout < System.currentTimeMillis() || currentGps.FixState == 1)
					{
						// A row whose timeout has passed gets the current position even without a
						// fix, e.g. one with zeroed fields from a stale or missing reading.
						ContentValues cv = new ContentValues();
						cv.put("_id", MsgId);
						cv.put("gps", currentGps.toGpsString());
						// A gpstimeout of zero marks the wait as over.
						cv.put("gpstimeout", 0L);
						cv.put("state", MessagequeueTable.STATE_READY_TO_SEND);
						
						_ctx.getContentResolver().update(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), 
                                                         cv, 
                                                         "_id = ? ", 
                                                         new String[] {String.valueOf(MsgId)});
						
						if(Logger.get().isEnabled()) Logger.get().d("LocationWorker", "run() MsgId " + MsgId + " finish");
						// Called once per updated row; CommunicationService keeps a single sender
						// alive, so repeats only check that it is running.
						CommunicationService.get().startCommunicationWorker();
					}
				}
				// Polling interval between passes; an interrupt only shortens it.
				try {TimeUnit.SECONDS.sleep(5);} catch (InterruptedException e) {}
			}
		}
		catch (Exception e)
		{
			if(Logger.get().isEnabled()) Logger.get().a("LocationWorker", "run()", e);
		}
		
		//bis hierher sind, bis jetzt, alle ausstehenden GpsId's verschickt
		_isRunning = false;
		
		//Gps Listener schliessen
		gps.stopThread();
		
		// Logged under the CommunicationWorker tag although it marks this worker's end.
		if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "run() Stoped");
	}
	
	protected boolean isRunning()
	{
		return _isRunning;
	}
	
	/**
	 * Receives location and satellite callbacks on its own looper and keeps the latest fix for
	 * getPosition under _lock.
	 */
	private class LocationThread extends Thread implements LocationListener
	{
		private Handler _locHandler = null;
		private Context _ctx = null;
		private LocationManager _locManager = null;
		private GpsPosition _currentPos = new GpsPosition();
		/**
		 * Latest count of satellites used in the fix, written by the status callbacks and copied
		 * into each new position.
		 */
		private byte _currentSatellites = 0;
		/**
		 * Guards _currentPos, which is replaced on the looper thread while the worker thread reads
		 * it.
		 */
		private Object _lock = new Object();
		private GnssStatus.Callback _gnssCallback = null;
		/**
		 * Opened once run() has set up the listeners and the handler, so stopThread does not act
		 * before then.
		 */
		private final CountDownLatch _ready = new CountDownLatch(1);
		
		public LocationThread(Context ctx)
		{
			_ctx = ctx;
		}

		@Override
		public void run()
		{
			if(_ctx == null)
			{
				if(Logger.get().isEnabled()) Logger.get().e("Location", "Location couldn't initialize");
			}
			else
			{
				// Gives this thread a Looper, so the location callbacks and the Handler created
				// below bind to it.
				Looper.prepare();
				
				try
				{
					_locManager = (LocationManager) _ctx.getSystemService(Context.LOCATION_SERVICE);
					// Zero minimum time and distance ask for every GPS update.
					_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
					// GpsStatus is gone after Android 11; there the satellites come from GnssStatus.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) _locManager.registerGnssStatusCallback(_gnssCallback = new GnssCallback(), new Handler());
					else _locManager.addGpsStatusListener(_gpsListener);
				}
				catch (Exception e)
				{
					// On failure the looper is quit before loop(), so loop() returns at once; the
					// handler and latch are still set, so stopThread does not wait for ever.
					Looper.myLooper().quit();
				}
				_locHandler = new Handler();
				_ready.countDown();
				// Blocks here, delivering callbacks, until stopThread quits the looper.
				Looper.loop();
			}
		}
		
		public void stopThread()
		{
			// Waits until run() has registered the listeners and set the handler.
			try {_ready.await();} catch (InterruptedException e) {}
			
			// Only the listener that was registered is removed: the GNSS callback if it was
			// created, the old status listener otherwise.
			if(_locManager !=null)
			{
				_locManager.removeUpdates(this);
				if (_gnssCallback != null) _locManager.unregisterGnssStatusCallback(_gnssCallback);
				else _locManager.removeGpsStatusListener(_gpsListener);
			}
			
			// Clears the position shared through PortalMessage, so later messages do not carry the
			// last fix.
			PortalMessage.setGps(new GpsPosition());
			
			_locHandler.getLooper().quit();
		}
		
		public GpsPosition getPosition()
		{
			
            // Callers get a copy, so later callbacks do not change a position that is already in
            // use.
            GpsPosition CopyObj = new GpsPosition();
            
            synchronized (_lock)
            {
            	CopyObj.Latitude = _currentPos.Latitude;
                CopyObj.Longitude = _currentPos.Longitude;
                // A fix older than 4 seconds counts as stale. For example, one taken 5000 ms ago
                // keeps its latitude and longitude but reports no fix, no satellites, zero speed
                // and bearing, and time 0.
                if (_currentPos.Time < System.currentTimeMillis() - 4 * 1000)
                {
                    CopyObj.Satellites = 0;
                    CopyObj.Speed = 0f;
                    CopyObj.Bearing = 0f;
                    CopyObj.FixState = 0;
                    CopyObj.Time = 0;
                }
                else
                {
                    CopyObj.Satellites = _currentPos.Satellites;
                    CopyObj.Speed = _currentPos.Speed;
                    CopyObj.Bearing = _currentPos.Bearing;
                    CopyObj.FixState = _currentPos.FixState;
                    CopyObj.Time = _currentPos.Time;
                }
            }
             
            return CopyObj;
			
		}

		/*****************************
		 * GPS Events
		 *****************************/
		@Override
		public void onLocationChanged(Location location) {
			GpsPosition pos = new GpsPosition();
			pos.Latitude = location.getLatitude();
			pos.Longitude = location.getLongitude();
			pos.Satellites = _currentSatellites;
			pos.Speed = location.getSpeed();
			pos.Bearing = location.getBearing();
			// Stamped with the device clock rather than the fix's own time, and getPosition
			// measures staleness against the same clock.
			pos.Time = System.currentTimeMillis();
			// A fix needs at least 4 satellites used in it, e.g. 3 gives FixState 0, and the
			// worker then waits for the timeout.
			pos.FixState = _currentSatellites < 4 ? 0 : 1;
			
			synchronized (_lock)
			{
				_currentPos = pos;
			}
			// Also published to PortalMessage, so every update reaches it and not only the rows
			// stamped by the worker.
			PortalMessage.setGps(pos);
		}

		@Override
		public void onProviderDisabled(String provider) {
			if(Logger.get().isEnabled()) Logger.get().i("Location", "onProviderDisabled()");
			synchronized (_lock)
			{
				// An empty position means no fix, so waiting rows are stamped only once their
				// timeout passes.
				_currentPos = new GpsPosition();
			}
			PortalMessage.setGps(new GpsPosition());
		}

		@Override
		public void onProviderEnabled(String provider) {
			if(Logger.get().isEnabled()) Logger.get().i("Location", "onProviderEnabled()");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		/**
		 * Built in a field initializer, so it exists before run() registers it.
		 */
		private GpsStatus.Listener _gpsListener = new GpsStatus.Listener() {
	        public void onGpsStatusChanged(int event) {
	            if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

	                byte count = 0;
	                try
	                {
	                    GpsStatus status = _locManager.getGpsStatus(null);
	                    for (GpsSatellite satellite : status.getSatellites())
	                        if (satellite.usedInFix()) count++;
	                }
	                catch(Exception e) { count = 0; }
	            	// Any failure while reading the status counts as zero satellites.
	            	_currentSatellites = count;
	            }
	        }
	    };

		/**
		 * The same count as _gpsListener, from GnssStatus.
		 */
		private class GnssCallback extends GnssStatus.Callback {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				// Counts only the satellites the platform reports as used in the fix, the same
				// rule as _gpsListener.
				byte count = 0;
				for (int i = 0; i < status.getSatelliteCount(); i++)
					if (status.usedInFix(i)) count++;
				_currentSatellites = count;
			}
		}
	}	
}
