/*
 * Asks for runtime permissions only when at least one is missing, and reports an already-granted
 * set to a BaseActivity at once; the result of a real request can be tested with allGranted.
 */
package base.android.app.common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sandy.guoguo.babylib.ui.BaseActivity;

/**
 * Runtime permissions. The answer reaches BaseActivity.onPermissionGranted/onPermissionDenied(requestCode).
 */
public class PermissionHelper {
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        for (String p : permissions) {
            // One missing permission is enough to request the whole list again, granted ones
            // included.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        // Activities that are not a BaseActivity get no call here.
        if (activity instanceof BaseActivity) ((BaseActivity) activity).onPermissionGranted(requestCode);
    }

    /** True when every result is granted. */
    public static boolean allGranted(int[] grantResults) {
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) return false;
        }
        // An empty result array counts as not granted.
        return grantResults.length > 0;
    }
}
