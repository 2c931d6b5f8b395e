/*
 * Stands in for any MVP view interface: as builds a dynamic proxy that appends each callback's
 * name and arguments to two parallel lists, and await looks up a callback by name, blanking the
 * name once consumed.
 */
package cn.sellavia.hxtws.ui.mvp.presenter;

import android.os.Looper;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A view that records each callback it gets; await() runs the main looper until one arrives.
 */
public class RecordingView {
    public final List<Object[]> calls = new ArrayList<>();
    public final List<String> names = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <V> V as(Class<V> type) {
        return (V) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // equals compares proxy identity; other Object methods such as hashCode and
                // toString run on this RecordingView.
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            names.add(method.getName());
            calls.add(args == null ? new Object[0] : args);
            // Every view method returns null, so an interface method returning a primitive would
            // fail on unboxing.
            return null;
        });
    }

    /** The reply of the next (not yet awaited) call of that callback. */
    @SuppressWarnings("unchecked")
    public <T> MdlBaseHttpResp<T> await(String callback) throws InterruptedException {
        // The ten-second limit is real time, not simulated looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int i = names.indexOf(callback);
            if (i >= 0) {
                names.set(i, "");
                // The first argument is cast to MdlBaseHttpResp, so await suits only callbacks
                // whose first argument is a reply.
                return (MdlBaseHttpResp<T>) calls.get(i)[0];
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + callback + " in " + names);
    }
}
