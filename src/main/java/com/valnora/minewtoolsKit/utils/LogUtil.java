package com.valnora.minewtoolsKit.utils;

/**
 * Log printing class with the same method shapes as {@link android.util.Log}.
 * All methods are no-ops, so nothing is printed.
 */
public class LogUtil {
    /**
     * Every overload has an empty body, so any argument, null included, is accepted and discarded.
     */
    public static void i(String log) {
    }

    public static void i(String tag, String log) {
    }

    public static void e(String log) {
    }

    public static void e(String tag, String log) {
    }

    public static void e(Object obj, String log) {
    }
}
