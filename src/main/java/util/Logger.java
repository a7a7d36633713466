/*
 * Static wrappers over android.util.Log, where each method passes tag and message on unchanged.
 * Several names share a level: log, debug and d go to debug; info, i and logInfo go to info; warn
 * and w go to warn; error, e and exception go to error; verbose and trace go to verbose.
 */
package util;

import android.util.Log;

/**
 * The app's log: every call takes a tag and a message and goes to android.util.Log at the level its
 * name says.
 */
public final class Logger {

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * methods.
     */
    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Despite its name, this takes no Throwable, so only the message is logged at error level and
     * no stack trace is written.
     */
    public static void exception(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }
}
