/*
 * Writes formatted log lines to a file on external storage and filters them by a minimum level.
 * open() resolves the file through getLogFile, which caches it in the logFile field, then wraps an
 * output stream in a PrintWriter and marks the appender open. Each severity method checks the
 * level and calls writeLog, which builds the line in a reused buffer, prints it and flushes it.
 * After every write the file size is checked, and past the limit the file is deleted and reopened
 * empty. setFileName only has an effect before the first successful open, because the resolved
 * File is then cached.
 */
package de.belmeza.yellowtimemanager.logger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileAppender implements Appender {
    /**
     * 0 is below Log.VERBOSE (2), so by default every severity passes the checks in d() through
     * a().
     */
    private int logLevel = 0;
    private boolean logOpen = false;
    private SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss ", Locale.GERMANY);

    private PrintWriter writer = null;
    private File logFile = null;
    private String fileName = "timerecorder.log";
    private boolean append = true;
    /**
     * Checked with integer division in writeLog, so with 5 a 5.9 MB file gives 5, which is not >
     * 5; rollover starts once the file reaches 6 MB.
     */
    private int maxFileSize = 5;  // Angabe in MB
    /**
     * Reused for every line and emptied at the start of each writeLog call.
     */
    private StringBuffer buffer = new StringBuffer(256);

    @Override
    public void setLogLevel(int logLevel) {this.logLevel = logLevel;}

    @Override
    public boolean isLogOpen() {return logOpen;}

    public void setFileName(String fileName) {
        if(fileName != null) this.fileName = fileName;
    }
    public void setAppend(boolean append) {this.append = append;}

    public void setMaxFileSize(int maxFileSizeMb) {maxFileSize = maxFileSizeMb;}

    /**
     * Builds "[Level  ] date  [tag] msg - throwable" and writes it only while open; otherwise it
     * reports the failure to logcat and drops the line.
     */
    private void writeLog(int level, String tag, String msg, Throwable t) {
        if(logOpen && writer != null) {
            if(buffer.length() > 0) buffer.delete(0, buffer.length());
            // A level outside the six constants adds no prefix, and the line then starts with the
            // space.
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
            // DateFormat.format accepts the boxed millisecond Long and renders it as a date.
            buffer.append(dFormat.format(System.currentTimeMillis()));
            buffer.append(' ');
            buffer.append('[').append(tag).append("] ").append(msg);
            // Only the throwable's toString (its class and message) goes into the file; the full
            // trace is printed separately below.
            if(t != null) buffer.append(" - ").append(t);
            writer.println(buffer.toString());
            writer.flush();

            // The writer must be closed before the delete. open() reuses the cached logFile and
            // recreates it. If open() throws, logOpen stays false and writer null, so later calls
            // take the else branch.
            if(logFile.length()/1024/1024 > maxFileSize) {
                try {
                    Log.i("Logger", "Create new log file. Max-size: " + maxFileSize + "Mb");
                    writer.close();
                    writer = null;
                    logFile.delete();
                    open();
                } catch(IOException e) {
                    Log.e("Logger", "Can't create new log file.", e);
                }
            }
            // The stack trace goes to standard error, not to the log file.
            if(t != null) t.printStackTrace();
        } else {
            Log.e("Logger", "Unable to write log.");
        }
    }

    @Override
    public void open() throws IOException {
        // The local variable shadows the field, but getLogFile stores its result in the field as
        // well.
        File logFile = getLogFile();
        // Cleared first, so an exception from createNewFile or the stream leaves the appender
        // marked closed.
        logOpen = false;
        if(logFile != null) {
            if(!logFile.exists() && !logFile.createNewFile()) Log.e("Logger", "Unable to create new log file");

            FileOutputStream fileOutputStream = new FileOutputStream(logFile, append);
            // Autoflush is on; writeLog also flushes after each line.
            writer = new PrintWriter(fileOutputStream, true);
            logOpen = true;
        }
    }

    @Override
    public void close() throws IOException {
        Log.i("Logger", "Closing the FileAppender");
        // writer is not nulled, but the cleared logOpen flag keeps writeLog from using it.
        if(writer != null) writer.close();
        logOpen = false;
    }

    /**
     * Returns null when storage is not mounted or its directory can't be created; nothing is
     * cached then, so a later open() tries again.
     */
    private File getLogFile(){
        if(logFile == null){
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File externalDirectory = getExternalStorageDirectory();
                if(externalDirectory != null) logFile = new File(externalDirectory, fileName);
            }
            if(logFile == null) Log.e("Logger", "Unable to open log file from external storage");
        }
        return logFile;
    }

    private File getExternalStorageDirectory() {
        File logDir = Environment.getExternalStorageDirectory();
        if (logDir != null && !logDir.exists()) {
            if (!logDir.mkdirs()) {
                Log.e("Logger", "mkdirs failed on externalStorageDirectory " + logDir);
                logDir = null;
            }
        }
        return logDir;
    }

    @Override
    public void v(String tag, String msg, Throwable e) {writeLog(Log.VERBOSE, tag, msg, e);}

    @Override
    public void d(String tag, String msg, Throwable e) {
        // Writes when the level is at most Log.DEBUG (3); for example a level of Log.INFO (4)
        // suppresses debug lines.
        if(logLevel == Log.VERBOSE) writeLog(Log.DEBUG, tag, msg, e);
        else if(logLevel <= Log.DEBUG) writeLog(Log.DEBUG, tag, msg, e);
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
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
