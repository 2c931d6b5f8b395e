/*
 * Base class for screen tests: each test gets a fresh local server, and the simulated aid, service
 * instance and toast record are cleared before and after it. Activities opened through open are
 * kept in a static list, and after each test any not yet destroyed are taken through pause, stop
 * and destroy. Helpers move the main looper on, either by running due tasks or by advancing fake
 * time, so posted work, server replies and delayed aid answers can land before assertions.
 */
package cn.sellavia.hxtws.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

import static cn.sellavia.hxtws.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen test: the server stand-in and the simulated aid, with Screens' clicks, toasts and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Static so the static open helper can use it; stopAll empties it after each test, so it never
     * spans tests.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before each test as well as after it, so state left by another test class is
        // dropped first.
        unplug();
        ShadowToast.reset();
        server = Screens.startServer();
    }

    @After
    public void stopAll() {
        // Skips screens that finished and were destroyed during the test, because destroying them
        // again would fail.
        for (ActivityController<?> screen : opened) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        opened.clear();
        unplug();
        server.stop();
    }

    /** Lets late radio and server answers land, then drops the link, so none reaches the next test. */
    private static void unplug() {
        // Lets pending radio and server work run before the profiles and the service instance are
        // cleared, so none of it lands after the reset.
        SimulatedHearingAid.settle();
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() brings the screen to resumed, and the controller is kept so stopAll can tear it
        // down.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    protected static SimulatedHearingAid aid(EarSide side) {
        // Connects a simulated aid on the given side; the returned handle can be ignored when only
        // the connected state matters.
        return SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), side);
    }

    protected static String s(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Like Screens.until, but fake time runs on too, as the aid's answers come after a while. */
    protected static void until(BooleanSupplier condition) {
        // Gives up after 10 real seconds. Each pass advances the main looper's fake clock by 50
        // ms, so delayed posts fire, then parks 10 ms so other threads can reply.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(10_000_000);
        }
        // The last toast is put in the message because many failed waits are explained by an error
        // toast.
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Moves fake time on by whole seconds, running every task that falls due.
     */
    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static void assertToast(int res) {
        assertEquals(s(res), toast());
    }

    protected static void untilToast(int res) {
        // Waits, with fake time running, until the latest toast equals the string resource; the
        // toast helper idles the looper first.
        until(() -> s(res).equals(toast()));
    }

    /** Confirms the CommonDialog on screen. */
    protected static void confirm() {
        // Fails unless the latest dialog is a CommonDialog that is still showing.
        assertTrue(dialog() instanceof CommonDialog && dialog().isShowing());
        click(dialog(), cn.sellavia.diontws.android.R.id.btnConfirm);
    }

    protected static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // started screen is reported once; null means none was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Builds a map from alternating keys and values, e.g. map("a", 1, "b", 2). Keys must be
     * Strings, and an odd count fails with an index error on the last key.
     */
    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    protected MdlUserInfo signIn(String account) throws Exception {
        return Screens.signIn(server, account);
    }
}
