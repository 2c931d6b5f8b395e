/*
 * Writes messages to the Android log at info, error or warning level under one shared tag. Each
 * method first formats through setupLogStr and skips null results. Only info messages are split
 * into chunks.
 */
package io.util;

import android.util.Log;

public class LogAndToastUtil {
    private static boolean appDebugSwitch = false;
    public static final String LOG_TAG = "--LP--";

    public static void log(String logStr, Object... val) {
        logStr = setupLogStr(logStr, val);
        if (logStr == null)
            return;
        // Split long messages into chunks so logcat does not truncate them
        while (logStr.length() > 1995) {
            Log.i(LOG_TAG, logStr.substring(0, 1995));
            logStr = logStr.substring(1995);
        }
        Log.i(LOG_TAG, logStr);
    }

    public static void errLog(String str, Object... val) {
        str = setupLogStr(str, val);
        if (str == null)
            return;
        Log.e(LOG_TAG, str);
    }


    public static void warnLog(String str, Object... val) {
        str = setupLogStr(str, val);
        if (str == null)
            return;
        Log.w(LOG_TAG, str);
    }

    /**
     * Formats only when arguments are given, so a lone string containing % is logged unchanged.
     */
    private static String setupLogStr(String str, Object[] val) {
        if (val != null && val.length > 0) {
            str = String.format(str, val);
        }
        return str;
    }
}
