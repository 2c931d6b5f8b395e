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
        showToast(ResUtil.getString(resId));
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showToast(String text) {
        HandlerHolder.getHandler().post(() -> Toast.makeText(MyApp.instance, text, Toast.LENGTH_SHORT).show());
    }

    public static void show(String fmt, Object... args) {
        showToast(StringUtils.format(fmt, args));
    }

    public static void log(String fmt, Object... args) {
        Log.d(TAG, StringUtils.format(fmt, args));
    }

    public static void debug(String fmt, Object... args) {
        log(fmt, args);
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
