/*
 * Holds one process-wide list of appenders and sends every log call to each of them in the order
 * they were added. get() creates the single instance on first use. Callers then register sinks
 * with addAppender, which opens each one and allows at most one appender per concrete class. All
 * list access and every dispatch happen while holding the shared lock, so one line reaches all
 * appenders before another caller's line starts. With no appender registered, the log methods do
 * nothing.
 */
package de.belmeza.yellowtimemanager.logger;

import android.util.Log;

import java.io.IOException;
import java.util.Vector;

public class Logger {
    private static Logger _instance = null;
    /**
     * Static and shared, so it guards the instance creation in get() and the list used by the
     * instance methods.
     */
    private static Object lock = new Object();

    private Vector<Appender> appenderList = new Vector<Appender>();

    public static synchronized Logger get() {
        synchronized(lock) {
            if(_instance == null) _instance = new Logger();
        }
        return _instance;
    }

    /**
     * True once at least one appender has been added and not removed.
     */
    public Boolean isEnabled() {
        synchronized(lock) {
            return ( ! appenderList.isEmpty());
        }
    }

    /**
     * Duplicates are compared by exact runtime class, so a second FileAppender with another file
     * name is skipped without notice. An appender whose open() throws is logged and never added.
     */
    public void addAppender(Appender appender) {
        synchronized(lock) {
            boolean exists = false;
            for(Appender append : appenderList) {
                if(append.getClass().equals(appender.getClass())) {
                    exists = true;
                    break;
                }
            }
            if( ! exists) {
                try {
                    appender.open();
                    appenderList.add(appender);
                }catch(Exception e){
                    Log.e("Logger", "Unable to add new appender.", e);
                }
            }
        }
    }

    /**
     * Matches by comparing Class.toString strings, such as "class ...FileAppender". The loop runs
     * backwards so each removal doesn't shift the indices still to be visited. Close errors are
     * ignored.
     */
    public void removeAppender(Class<?> appender) {
        synchronized(lock) {
            for(int i = appenderList.size()-1; i>=0; i--) {
                if(appenderList.get(i).getClass().toString().equals(appender.toString())) {
                    try{appenderList.get(i).close();} catch(IOException ignore) {}
                    appenderList.remove(i);
                }
            }
        }
    }

    /**
     * Every appender is closed before the list is emptied; a failing close doesn't stop the rest.
     */
    public void removeAllAppender() {
        synchronized(lock) {
            for(int i = appenderList.size()-1; i>=0; i--) {
                try{appenderList.get(i).close();} catch(IOException ignore) {}
            }
            appenderList.clear();
        }
    }

    /**
     * Each appender applies the level itself; LogCatAppender ignores it.
     */
    public void setLogLevelAll(int logLevel) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.setLogLevel(logLevel);
        }
    }

    /**
     * Uses the same Class.toString comparison as removeAppender; if no registered appender
     * matches, nothing changes.
     */
    public void setLogLevelAppender(Class<?> appender, int logLevel) {
        synchronized(lock) {
            for(Appender append : appenderList) {
                if(append.getClass().toString().equals(appender.toString())) append.setLogLevel(logLevel);
            }
        }
    }

    /**
     * The two-argument forms pass a null throwable, so the appenders add no " - throwable" part
     * and print no trace.
     */
    public void v(String tag, String msg) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.v(tag, msg, null);
        }
    }
    public void v(String tag, String msg, Throwable e) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.v(tag, msg, e);
        }
    }

    public void d(String tag, String msg) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.d(tag, msg, null);
        }
    }
    public void d(String tag, String msg, Throwable e) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.d(tag, msg, e);
        }
    }

    public void i(String tag, String msg) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.i(tag, msg, null);
        }
    }
    public void i(String tag, String msg, Throwable e) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.i(tag, msg, e);
        }
    }

    public void w(String tag, String msg) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.w(tag, msg, null);
        }
    }
    public void w(String tag, String msg, Throwable e) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.w(tag, msg, e);
        }
    }

    public void e(String tag, String msg) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.e(tag, msg, null);
        }
    }
    public void e(String tag, String msg, Throwable e) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.e(tag, msg, e);
        }
    }

    /**
     * Each appender chooses how to emit an assert; LogCatAppender uses Log.wtf, while the others
     * write an "[Assert ]" line.
     */
    public void a(String tag, String msg) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.a(tag, msg, null);
        }
    }
    public void a(String tag, String msg, Throwable e) {
        synchronized(lock) {
            for(Appender appender : appenderList) appender.a(tag, msg, e);
        }
    }
}
