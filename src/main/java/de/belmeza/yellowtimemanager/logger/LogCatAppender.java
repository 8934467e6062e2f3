/*
 * Forwards every call straight to android.util.Log under the caller's tag and prefixes the message
 * with APP. It keeps no state, so level setting, open and close do nothing.
 */
package de.belmeza.yellowtimemanager.logger;

import android.util.Log;

public class LogCatAppender implements Appender {
    private static final String APP = "YTM: ";

    @Override
    public void setLogLevel(int logLevel) {}

    @Override
    public boolean isLogOpen() {return false;}

    @Override
    public void open() {}
    @Override
    public void close() {}

    @Override
    public void v(String tag, String msg, Throwable e) {Log.v(tag, APP + msg, e);}
    @Override
    public void d(String tag, String msg, Throwable e) {Log.d(tag, APP + msg, e);}
    @Override
    public void i(String tag, String msg, Throwable e) {Log.i(tag, APP + msg, e);}
    @Override
    public void w(String tag, String msg, Throwable e) {Log.w(tag, APP + msg, e);}
    @Override
    public void e(String tag, String msg, Throwable e) {Log.e(tag, APP + msg, e);}
    /**
     * Assert maps to Log.wtf, the platform's highest-severity call.
     */
    @Override
    public void a(String tag, String msg, Throwable e) {Log.wtf(tag, APP + msg, e);}
}
