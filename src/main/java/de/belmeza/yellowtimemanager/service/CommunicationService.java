/*
 * Lazily created holder that keeps one LocationWorker and one CommunicationWorker thread per
 * instance and restarts them on demand. Both start methods are synchronized on the instance. Each
 * checks whether its worker is missing or has finished, and only then builds and starts a fresh
 * thread; otherwise it reuses the running one. A message passed in is queued on the worker either
 * before its start or while it runs. Exceptions are logged and never reach the caller.
 */
package de.belmeza.yellowtimemanager.service;

import android.content.Context;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.logger.Logger;

public class CommunicationService {
	private CommunicationWorker _comWorker;
	private LocationWorker _locWorker;
	private Context _ctx;
	/**
	 * Built by get() with the application context, so callers share one instance unless they use
	 * the public constructor directly.
	 */
	private static CommunicationService _ins = null;
	
	public CommunicationService(Context ctx)
	{
		_ctx = ctx;
	}
	
	public synchronized static CommunicationService get()
	{
		if(_ins == null)
		{
			_ins = new CommunicationService(YellowTimeManagerApplication.getAppContext());
		}
		return _ins;
	}

    public synchronized void startLocationWorker() {
        try {
            // A worker's isRunning is true from construction until its run() ends, so a finished
            // worker is replaced and a live one is kept.
            if(_locWorker == null || !_locWorker.isRunning())
            {
                if(Logger.get().isEnabled()) Logger.get().d("CommunicationService", "Start worker.");
                _locWorker = new LocationWorker(_ctx);
                _locWorker.start();
            }
            else if(Logger.get().isEnabled()) Logger.get().d("CommunicationService", "Worker already running.");
        } catch (Exception e) {
            if (Logger.get().isEnabled())
                Logger.get().a("CommunicationService", "startLocationWorker()", e);
        }
    }
	
	public synchronized void startCommunicationWorker(String MessageYFC)
	{
		try
		{
			if(_comWorker == null || !_comWorker.isRunning())
			{
                if(Logger.get().isEnabled()) Logger.get().d("CommunicationService", "Start worker.");
				_comWorker = new CommunicationWorker(_ctx);
                // Queued before start() so the new thread's first round already holds this
                // message; an empty string is ignored by addMessage.
                _comWorker.addMessage(MessageYFC);
				_comWorker.start();
			}
			else
			{
                if(Logger.get().isEnabled()) Logger.get().d("CommunicationService", "Worker already running.");
                // Appended under the worker's queue lock; it goes out in that worker's next send
                // round.
                _comWorker.addMessage(MessageYFC);
			}
		}
		catch (Exception e)
		{
			if(Logger.get().isEnabled()) Logger.get().a("CommunicationService", "startCommunicationWorker()", e);
		}
	}
	
	public synchronized void startCommunicationWorker()
	{
		// An empty message queues nothing, so this only makes sure a worker is running to send the
		// ready rows from the database.
		startCommunicationWorker("");
	}
}
