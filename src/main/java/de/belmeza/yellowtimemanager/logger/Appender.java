/*
 * Declares the sink contract that Logger drives: setting a level, opening and closing, and one
 * method per severity from verbose to assert, each taking a tag, a message and a throwable that
 * may be null.
 */
package de.belmeza.yellowtimemanager.logger;

import java.io.IOException;

public interface Appender {
    void setLogLevel(int logLevel);
    boolean isLogOpen();
    void open() throws IOException;
    void close() throws IOException;

    void v(String tag, String msg, Throwable e);
    void d(String tag, String msg, Throwable e);
    void i(String tag, String msg, Throwable e);
    void w(String tag, String msg, Throwable e);
    void e(String tag, String msg, Throwable e);
    void a(String tag, String msg, Throwable e);
}
