// Stand-in for the uni-app host (DCloud's runtime, not served): makes a native module with an
// Activity as its instance's context and calls the module's public @UniJSMethod methods by name,
// as the JS bridge does: uiThread ones on the main thread, the others on a worker thread.
package cn.sellavia.diontws.android.txtl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

public class UniHost {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private ShadowActivity.PermissionsRequest answered;
    public final UniModule module;

    public UniHost(Activity activity, Class<? extends UniModule> type) throws ReflectiveOperationException {
        this.activity = activity;
        module = type.getConstructor().newInstance();
        module.mUniSDKInstance = new AbsSDKInstance(activity);
    }

    /** Calls the method JS names, on the thread its annotation asks for, and returns its result. */
    public Object call(String name, Object... args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            UniJSMethod js = m.getAnnotation(UniJSMethod.class);
            if (js == null || !m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Callable<Object> call = () -> m.invoke(module, args);
            if (!js.uiThread()) {
                return worker.submit(call).get();
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return call.call();
            }
            FutureTask<Object> task = new FutureTask<>(call);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get();
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Plays the user and the system on the permission dialog: answers the Activity's newest runtime-
     * permission request the way the system returns it. Returns the permissions asked for, or null.
     */
    public String[] answerPermissions(boolean allow) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) {
            return null;
        }
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
        return asked.requestedPermissions;
    }

    /** The host's page: hands runtime-permission answers to PermissionUtil. */
    public static class HostActivity extends Activity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** A JS callback that keeps what the module answers. */
    public static class Callback implements UniJSCallback {
        public final List<Object> answers = new CopyOnWriteArrayList<>();
        public final List<Object> keptAlive = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            keptAlive.add(data);
        }
    }
}
