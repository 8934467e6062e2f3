/*
 * Formats log lines the same way as the file appender but sends each one as the obj of a new
 * Message through an android.os.Handler, so the text is handled on that handler's looper thread.
 * There is no resource to manage: open and close do nothing and isLogOpen always returns false.
 * Level filtering works as in the file appender: verbose always passes, and the other severities
 * pass when the configured level is at or below theirs. Without a handler, lines and stack traces
 * are dropped silently.
 */
package de.belmeza.yellowtimemanager.logger;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HandleAppender implements Appender {
    private Handler handle = null;
    /**
     * 0 lies below every Log constant, so everything passes until a level is set.
     */
    private int logLevel = 0;

    /**
     * Reused across calls; each Message gets its own String from toString, so clearing the buffer
     * later doesn't change text already sent.
     */
    private StringBuffer buffer = new StringBuffer(256);
    private SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss ", Locale.GERMANY);

    public HandleAppender(Handler handler) {handle = handler;}

    public void open() throws IOException {}

    public void close() throws IOException {}

    @Override
    public boolean isLogOpen() {return false;}

    @Override
    public void setLogLevel(int logLevel) {this.logLevel = logLevel;}

    private void writeLog(int level, String tag, String msg, Throwable t) {
        // A null handler drops the line without logging anything, including the stack trace below.
        if(handle != null) {
            if(buffer.length() > 0) buffer.delete(0, buffer.length());
            switch(level) {
                case Log.VERBOSE:
                    buffer.append("[Verbose]");
                    break;
                case Log.DEBUG:
                    buffer.append("[Debug  ]");
                    break;
                case Log.INFO:
                    buffer.append("[Info   ]");
                    break;
                case Log.WARN:
                    buffer.append("[Warn   ]");
                    break;
                case Log.ERROR:
                    buffer.append("[Error  ]");
                    break;
                case Log.ASSERT:
                    buffer.append("[Assert ]");
                    break;
            }
            buffer.append(' ');
            buffer.append(dFormat.format(System.currentTimeMillis()));
            buffer.append(' ');
            buffer.append('[').append(tag).append("] ").append(msg);
            if(t != null) buffer.append(" - ").append(t);

            // what stays 0; the receiver gets the formatted text as a String in obj.
            Message msgHandle = new Message();
            msgHandle.obj = buffer.toString();
            handle.sendMessage(msgHandle);

            // The stack trace goes to standard error, not through the handler.
            if(t != null) t.printStackTrace();
        }
    }

    @Override
    public void v(String tag, String msg, Throwable e) {writeLog(Log.VERBOSE, tag, msg, e);}

    @Override
    public void d(String tag, String msg, Throwable e) {
        if(logLevel == Log.VERBOSE) writeLog(Log.DEBUG, tag, msg, e);
        else if(logLevel <= Log.DEBUG) writeLog(Log.DEBUG, tag, msg, e);
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        // Same rule as the file appender: with the level at Log.WARN (5), info lines (4) are
        // dropped.
        if(logLevel == Log.VERBOSE) writeLog(Log.INFO, tag, msg, e);
        else if(logLevel <= Log.INFO) writeLog(Log.INFO, tag, msg, e);
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
        if(logLevel == Log.VERBOSE) writeLog(Log.WARN, tag, msg, e);
        else if(logLevel <= Log.WARN) writeLog(Log.WARN, tag, msg, e);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        if(logLevel == Log.VERBOSE) writeLog(Log.ERROR, tag, msg, e);
        else if(logLevel <= Log.ERROR) writeLog(Log.ERROR, tag, msg, e);
    }

    @Override
    public void a(String tag, String msg, Throwable e) {
        if(logLevel == Log.VERBOSE) writeLog(Log.ASSERT, tag, msg, e);
        else if(logLevel <= Log.ASSERT) writeLog(Log.ASSERT, tag, msg, e);
    }
}
