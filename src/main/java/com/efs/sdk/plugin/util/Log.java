/*
 * Prints tagged build messages. e passes the message through String.format, so the message is a
 * format string.
 */
package com.efs.sdk.plugin.util;

/**
 * Build-time log: info to standard output, errors to standard error.
 */
public class Log {

    public static void i(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    public static void e(String tag, String format, Object... args) {
        System.err.println(tag + ": " + String.format(format, args));
    }
}
