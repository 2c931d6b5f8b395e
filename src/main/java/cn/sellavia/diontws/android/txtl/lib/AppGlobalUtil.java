package cn.sellavia.diontws.android.txtl.lib;

import android.app.Application;

/**
 * The process's Application, for code that has no Context at hand.
 */
public class AppGlobalUtil {
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
