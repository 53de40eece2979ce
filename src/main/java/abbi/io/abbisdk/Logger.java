/*
 * Wraps android.util.Log so that every SDK message carries the same tag and, when a category is
 * given, a bracketed category prefix. Each level has an overload without a category that passes
 * null on. All of them funnel into format, while logException logs the throwable's text together
 * with its stack trace.
 */
package abbi.io.abbisdk;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under one tag, with its category in front.
 */
public final class Logger {
    private static final String TAG = "AbbiSdk";

    public enum Category { SEGMENTATION, NETWORK, FIND_ELEMENT }

    private Logger() {}

    public static void debug(String message, Object... args) {
        debug(null, message, args);
    }

    public static void debug(Category category, String message, Object... args) {
        Log.d(TAG, format(category, message, args));
    }

    public static void info(String message, Object... args) {
        info(null, message, args);
    }

    public static void info(Category category, String message, Object... args) {
        Log.i(TAG, format(category, message, args));
    }

    public static void warn(String message, Object... args) {
        warn(null, message, args);
    }

    public static void warn(Category category, String message, Object... args) {
        Log.w(TAG, format(category, message, args));
    }

    public static void error(String message, Object... args) {
        error(null, message, args);
    }

    public static void error(Category category, String message, Object... args) {
        Log.e(TAG, format(category, message, args));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    private static String format(Category category, String message, Object... args) {
        // Skips String.format when there are no arguments, so a message holding a literal % is
        // logged as it is, and a null message becomes "null". For example, format(NETWORK, "code
        // %d", 404) gives "[NETWORK] code 404".
        String text = args == null || args.length == 0 ? String.valueOf(message) : String.format(String.valueOf(message), args);
        return category == null ? text : "[" + category + "] " + text;
    }
}
