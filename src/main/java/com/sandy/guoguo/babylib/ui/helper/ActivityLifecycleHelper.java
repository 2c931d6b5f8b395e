/*
 * Static shortcuts to LoadingHelper for code holding only an Activity. hideLoading removes the
 * activity's dialog, so the next showLoading builds a new one.
 */
package com.sandy.guoguo.babylib.ui.helper;

import android.app.Activity;

import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;

/**
 * The activity's loading dialog (LoadingHelper's).
 */
public class ActivityLifecycleHelper {
    public static void showLoading(Activity activity) {
        LoadingHelper.show(activity);
    }

    public static void hideLoading(Activity activity) {
        LoadingHelper.dismiss(activity);
    }
}
