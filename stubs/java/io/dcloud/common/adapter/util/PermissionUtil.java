// Stand-in for the uni-app host SDK (DCloud, not served): asks for runtime permissions through the
// Activity and answers per permission. The host Activity forwards its onRequestPermissionsResult here.
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static final SparseArray<Request> PENDING = new SparseArray<>();
    private static int nextCode = 0x5100;

    public abstract static class Request {
        public abstract void onGranted(String permission);

        public abstract void onDenied(String permission);
    }

    /** Granted permissions answer at once; the others are asked for on the main thread. */
    public static void useSystemPermissions(Activity activity, String[] permissions, Request request) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) {
                request.onGranted(p);
            } else {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        int code;
        synchronized (PENDING) {
            code = nextCode++;
            PENDING.put(code, request);
        }
        String[] ask = missing.toArray(new String[0]);
        new Handler(Looper.getMainLooper()).post(() -> ActivityCompat.requestPermissions(activity, ask, code));
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request;
        synchronized (PENDING) {
            request = PENDING.get(requestCode);
            PENDING.remove(requestCode);
        }
        if (request == null) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                request.onGranted(permissions[i]);
            } else {
                request.onDenied(permissions[i]);
            }
        }
    }
}
