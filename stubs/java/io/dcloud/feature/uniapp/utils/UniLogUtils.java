// Stand-in for the uni-app host SDK (DCloud, not served): module logging, to logcat.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public final class UniLogUtils {
    private UniLogUtils() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
