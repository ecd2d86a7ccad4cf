// Stands in for com.pf.common.utility.Log of the vendor common library: a logger over android.util.Log with extra sinks.
package com.pf.common.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Log {
    /** Receives every line that is logged, besides logcat. */
    public interface Sink {
        void write(int priority, String tag, String message, Throwable t);
    }

    /** Appends log lines to a file. */
    public static final class FileSink implements Sink {
        private final File file;

        private FileSink(File file) {
            this.file = file;
        }

        public static FileSink create(File file) {
            return new FileSink(file);
        }

        @Override
        public synchronized void write(int priority, String tag, String message, Throwable t) {
            try (Writer w = new FileWriter(file, true)) {
                w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " "
                        + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - android.util.Log.VERBOSE))) + "/" + tag + ": "
                        + message + "\n");
                if (t != null) {
                    w.write(android.util.Log.getStackTraceString(t) + "\n");
                }
            } catch (IOException ignored) {
                // a failing log file must not break the caller
            }
        }
    }

    private static final List<Sink> SINKS = new CopyOnWriteArrayList<>();

    private Log() {
    }

    public static void addSink(Sink sink) {
        SINKS.add(sink);
    }

    private static void println(int priority, String tag, String msg, Throwable t) {
        String text = msg == null ? "null" : msg;
        if (t != null) {
            text = text + "\n" + android.util.Log.getStackTraceString(t);
        }
        android.util.Log.println(priority, tag == null ? "Log" : tag, text);
        for (Sink s : SINKS) {
            s.write(priority, tag, msg, t);
        }
    }

    /** The simple name of the class that called into this logger, used where no tag is given. */
    private static String callerTag() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(Log.class.getName())) {
                String n = e.getClassName();
                return n.substring(n.lastIndexOf('.') + 1);
            }
        }
        return "Log";
    }

    public static String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }

    // verbose
    public static void v(String tag, String msg) { println(android.util.Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg) { println(android.util.Log.VERBOSE, tag, msg, null); }

    // debug
    public static void d(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    /** Logs the message under the calling class as tag. */
    public static void d(String msg) { println(android.util.Log.DEBUG, callerTag(), msg, null); }
    public static void d(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void debug(String msg) { println(android.util.Log.DEBUG, callerTag(), msg, null); }
    public static void debug(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    /** The parts joined with spaces, under the caller's name; no parts logs the caller alone. */
    public static void debug(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object o : parts) {
            b.append(b.length() == 0 ? "" : " ").append(o);
        }
        println(android.util.Log.DEBUG, callerTag(), b.toString(), null);
    }
    public static void debugMessage(String msg) { println(android.util.Log.DEBUG, callerTag(), msg, null); }
    public static void debugWithThrowable(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void debugWithTrace(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void debugTrace(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void debugWithError(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void trace(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    public static void trace(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void log(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    public static void log(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    public static void print(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    public static void print(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }
    /** Shrunk names of debug logging. */
    public static void a(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    public static void b(String tag, String msg) { println(android.util.Log.DEBUG, tag, msg, null); }
    public static void b(String tag, String msg, Throwable t) { println(android.util.Log.DEBUG, tag, msg, t); }

    // info
    public static void i(String tag, String msg) { println(android.util.Log.INFO, tag, msg, null); }
    public static void i(String tag, String msg, Throwable t) { println(android.util.Log.INFO, tag, msg, t); }
    public static void info(String tag, String msg) { println(android.util.Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { println(android.util.Log.INFO, tag, msg, t); }

    // warn
    public static void w(String tag, String msg) { println(android.util.Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable t) { println(android.util.Log.WARN, tag, msg, t); }
    public static void warn(String tag, String msg) { println(android.util.Log.WARN, tag, msg, null); }
    public static void warn(String tag, Throwable t) { println(android.util.Log.WARN, tag, "", t); }
    public static void warn(String tag, String msg, Throwable t) { println(android.util.Log.WARN, tag, msg, t); }

    // error
    public static void e(Throwable t) { println(android.util.Log.ERROR, callerTag(), "", t); }
    public static void e(String tag, String msg) { println(android.util.Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void error(String tag, String msg) { println(android.util.Log.ERROR, tag, msg, null); }
    public static void error(String tag, Throwable t) { println(android.util.Log.ERROR, tag, "", t); }
    public static void error(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void severe(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void exception(String tag, Throwable t) { println(android.util.Log.ERROR, tag, "", t); }
    public static void logException(String tag, Throwable t) { println(android.util.Log.ERROR, tag, "", t); }
    public static void logException(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void logError(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void logThrowable(Throwable t) { println(android.util.Log.ERROR, callerTag(), "", t); }
    public static void logThrowable(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void bug(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    /** Shrunk name of error logging. */
    public static void g(String msg) { println(android.util.Log.ERROR, callerTag(), msg, null); }
    public static void g(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }

    // reports: problems that should not happen, logged as errors
    public static void report(String tag, Throwable t) { println(android.util.Log.ERROR, tag, "", t); }
    public static void report(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void reportError(String tag, String msg, Throwable t) { println(android.util.Log.ERROR, tag, msg, t); }
    public static void reportIssue(String tag, String msg) { println(android.util.Log.ERROR, tag, msg, null); }
    public static void wtf(String tag, String msg, Throwable t) { println(android.util.Log.ASSERT, tag, msg, t); }
}
