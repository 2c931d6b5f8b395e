package base.android.app.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The one main-looper Handler. A Message whose obj is a Runnable runs it when it is handled, so a
 * delayed job can be cancelled by its what code.
 */
public class HandlerHolder {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj instanceof Runnable) ((Runnable) msg.obj).run();
                }
            };
        }
        return handler;
    }
}
