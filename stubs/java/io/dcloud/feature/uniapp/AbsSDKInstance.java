// Stand-in for the uni-app host SDK (DCloud, not served): the page instance a module runs in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    /** The host's context: its Activity. */
    public Context getContext() {
        return context;
    }
}
