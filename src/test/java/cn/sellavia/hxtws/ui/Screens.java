/*
 * Static helpers shared by the screen tests: starting the local server and pointing the HTTP
 * client at it, waiting on the main looper for a condition, clicking and typing into views,
 * reading toasts and the latest dialog, and signing a user in. The helpers run the Robolectric
 * main looper so work posted by clicks and by server replies gets done. The waiting helper only
 * runs tasks already due and never advances fake time, which sets it apart from the ScreenTest
 * variant.
 */
package cn.sellavia.hxtws.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import hearing.device.sdk.util.Preferences;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the server stand-in, waiting for replies, clicks, toasts and dialogs. */
public final class Screens {
    /**
     * Only the static helpers are used, so the class is never instantiated.
     */
    private Screens() {
    }

    public static BackendServer startServer() throws Exception {
        // Port 0 asks for any free port, and the chosen one builds the base URL.
        BackendServer server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        return server;
    }

    /** Runs the main looper until the condition holds; server replies come from other threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks that are due now and leaves the fake clock alone, so work
            // posted with a delay does not run here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives the server threads time to answer before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Clicks a view after the double-click guard's gap. */
    public static void click(Activity a, int id) {
        // Advances fake time by 600 ms before clicking, so the click lands after the double-click
        // guard's gap. Idling afterward runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Dialog d, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String toast() {
        // Idles first so a toast the last action posted is shown before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        // Returns the most recently created dialog, which may already be dismissed, or null if
        // none was shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in by verification code through the app's login presenter (the token is kept) and stores the user. */
    public static MdlUserInfo signIn(BackendServer server, String account) throws Exception {
        RecordingView rec = new RecordingView();
        LoginPresenter login = new LoginPresenter(rec.as(LoginView.class));
        Map<String, Object> p = new HashMap<>();
        // An account containing "@" asks for a mail code and any other asks for a phone code.
        p.put(account.contains("@") ? "mail" : "cellPhoneNo", account);
        if (account.contains("@")) login.getMailCheckCode(p); else login.getPhoneCheckCode(p);
        rec.await("onCheckCodeSent");
        // The map is cleared and rebuilt, so the mail key does not reach the login call. The
        // account is sent as cellPhoneNo even for a mail address, and the code is read back from
        // the server.
        p.clear();
        p.put("channel", 1);
        p.put("cellPhoneNo", account);
        p.put("verificationCode", server.lastCode(account));
        login.loginByCheckCode(p);
        // The onPhoneLoginResult argument is the whole response; the user fields come from its
        // Data.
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
