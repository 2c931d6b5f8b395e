/*
 * Keeps a map from each activity to its loading dialog. show reuses or creates the entry and
 * displays it with the given message. dismiss removes the entry and hides it, and isShowing reads
 * it.
 */
package com.sandy.guoguo.babylib.ui.loading;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import cn.sellavia.diontws.android.R;

/**
 * One modal loading dialog per activity. Showing twice keeps one dialog; a finishing activity
 * gets none.
 */
public class LoadingHelper {
    private static final Map<Activity, Dialog> dialogs = new WeakHashMap<>();

    public static void show(Activity activity) {
        show(activity, R.string.loading);
    }

    public static void show(Activity activity, int msgRes) {
        // A null or finishing activity is skipped, so no window is shown on a screen that is going
        // away.
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = dialogs.get(activity);
        if (dialog == null) {
            dialog = new Dialog(activity, R.style.LoadingDialog);
            dialog.setContentView(R.layout.dialog_loading);
            dialog.setCancelable(false);
            dialogs.put(activity, dialog);
        }
        ((TextView) dialog.findViewById(R.id.tvLoadingMsg)).setText(msgRes);
        if (!dialog.isShowing()) dialog.show();
    }

    public static void dismiss(Activity activity) {
        // Removing the entry means a later show builds a fresh dialog; an activity with no entry
        // is left as it is.
        Dialog dialog = dialogs.remove(activity);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public static boolean isShowing(Activity activity) {
        Dialog dialog = dialogs.get(activity);
        return dialog != null && dialog.isShowing();
    }
}
