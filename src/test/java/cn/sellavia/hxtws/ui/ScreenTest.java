package cn.sellavia.hxtws.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.Preferences;
import hearing.device.sim.SimulatedHearingAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server stand-in, the simulated aid, waiting, clicks, toasts and dialogs for the screen tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopAll() {
        server.stop();
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static SimulatedHearingAid aid(EarSide side) {
        return SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), side);
    }

    protected static String s(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Runs the main looper until the condition holds; server replies come from other threads. */
    protected static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(10_000_000);
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static void click(Object screenOrDialog, int id) {
        idle(1);
        (screenOrDialog instanceof Dialog ? ((Dialog) screenOrDialog).findViewById(id) : ((Activity) screenOrDialog).findViewById(id)).performClick();
        idle(0);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void assertToast(int res) {
        assertEquals(s(res), toast());
    }

    protected static void untilToast(int res) {
        until(() -> s(res).equals(toast()));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void confirm() {
        assertTrue(dialog() instanceof CommonDialog && dialog().isShowing());
        click(dialog(), cn.sellavia.diontws.android.R.id.btnConfirm);
    }

    protected static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Signs in by code through the app's login presenter (the token is kept) and stores the user. */
    protected MdlUserInfo signIn(String account) throws Exception {
        RecordingView rec = new RecordingView();
        LoginPresenter login = new LoginPresenter(rec.as(LoginView.class));
        if (account.contains("@")) login.getMailCheckCode(map("mail", account));
        else login.getPhoneCheckCode(map("cellPhoneNo", account));
        rec.await("onCheckCodeSent");
        login.loginByCheckCode(map("channel", 1, "cellPhoneNo", account, "verificationCode", server.lastCode(account)));
        MdlBaseHttpResp<MdlLoginResponse> resp = rec.await("onPhoneLoginResult");
        MdlUserInfo u = new MdlUserInfo();
        u.uid = resp.Data.getId();
        u.phone = resp.Data.getCellPhoneNo();
        u.name = "Ann";
        u.sex = "F";
        Preferences.saveUserInfo(u);
        return u;
    }
}
