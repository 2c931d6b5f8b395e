package base.android.app.common.utils;

/**
 * Toasts and error log lines (the same as ToastUtil's).
 */
public class MessageUtils {
    public static void showToast(int resId) {
        ToastUtil.show(resId);
    }

    public static void logError(String msg) {
        ToastUtil.error(msg);
    }
}
