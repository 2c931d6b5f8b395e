/*
 * Shows toasts, writes Log lines under one tag and forwards the loading dialog to LoadingHelper.
 * Text passes through StringUtils.format, so a string without arguments is used as it is.
 */
package base.android.app.common.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;

import cn.sellavia.hxtws.ui.MyApp;

/**
 * Toasts (on the main thread), log lines and the loading dialog.
 */
public class ToastUtil {
    private static final String TAG = "hxtws";

    public static void show(int resId) {
        // The resource text counts as a format with no arguments, so a literal % in it is shown
        // unchanged.
        show(ResUtil.getString(resId));
    }

    /** A short toast of the formatted text, shown on the main thread. */
    public static void show(String fmt, Object... args) {
        String text = StringUtils.format(fmt, args);
        // The text is built first, and the toast is posted to the main-looper Handler, so any
        // thread may call this.
        HandlerHolder.getHandler().post(() -> Toast.makeText(MyApp.instance, text, Toast.LENGTH_SHORT).show());
    }

    public static void log(String fmt, Object... args) {
        Log.d(TAG, StringUtils.format(fmt, args));
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, StringUtils.format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, StringUtils.format(fmt, args));
    }

    public static void showLoading(Activity activity, int msgRes) {
        LoadingHelper.show(activity, msgRes);
    }

    public static void dismissLoading(Activity activity) {
        LoadingHelper.dismiss(activity);
    }
}
