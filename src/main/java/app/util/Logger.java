package app.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The app's log. A message with arguments is a String.format pattern; a Throwable given as the
 * last argument is logged with its stack trace. Nothing below the log level is written.
 */
public final class Logger {

    /** Whether debug logging is on; follows the log level. */
    public static boolean enabled = false;
    /** Set from the debug settings: use the debug remote config. */
    public static boolean useDebugConfig;

    /** Off until the debug settings' "Allow log" switch turns it on. */
    private static int logLevel = Log.ASSERT;

    private Logger() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
        enabled = level <= Log.DEBUG;
    }

    public static boolean isLoggable(int level) {
        return level >= logLevel;
    }

    public static void trace(String tag, String msg, Object... args) {
        write(Log.VERBOSE, tag, msg, args);
    }

    public static void trace(String tag, Throwable t, String msg) {
        write(Log.VERBOSE, tag, msg, t);
    }

    public static void debug(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        write(Log.INFO, tag, msg, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        write(Log.WARN, tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, msg, args);
    }

    public static void error(String tag, Throwable t, String msg, Object... args) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = t;
        write(Log.ERROR, tag, msg, all);
    }

    private static void write(int level, String tag, String msg, Object... args) {
        if (!isLoggable(level)) {
            return;
        }
        Throwable t = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String text = String.valueOf(msg);
        if (args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                text = text + " " + Arrays.toString(args);
            }
        }
        if (t != null) {
            text = text + "\n" + Log.getStackTraceString(t);
        }
        Log.println(level, tag == null ? "" : tag, text);
    }
}
