/*
 * Static pass-through to LoadingHelper: show reuses the activity's dialog, and hide removes it.
 */
package com.sandy.guoguo.babylib.ui.mvp;

import android.app.Activity;

import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;

/**
 * The activity's loading dialog (LoadingHelper's).
 */
public class LoadingViewHelper {
    public static void show(Activity activity) {
        LoadingHelper.show(activity);
    }

    public static void hide(Activity activity) {
        LoadingHelper.dismiss(activity);
    }
}
