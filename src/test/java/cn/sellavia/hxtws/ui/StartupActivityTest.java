/*
 * Drives the app's launcher intent through its start chain against a local backend and checks
 * which screen the chain ends on. Each test starts a fresh BackendServer and points HttpManager at
 * it, so the version check and the sign-in both reach that server. launch() follows the chain and
 * returns the last activity reached. The tests cover a fresh install, a stored sign-in with and
 * without a complete profile, and a newer version offered with and without force.
 */
package cn.sellavia.hxtws.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

import base.android.app.common.utils.TokenStore;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.StartRun;
import cn.sellavia.hxtws.dialog.CheckUpdateDialog;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.tab.TabActivity;
import cn.sellavia.hxtws.ui.user.LoginActivity;
import hearing.device.sdk.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the manifest's launcher checks the version, then opens login or the tabs by the saved state. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the URL is built from server.port(), so the base URL follows
        // whatever port the server reports.
        server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity launch() throws Exception {
        // Follows the launcher intent for this package through the screens it starts and returns
        // the one it stops at; the trace output goes to a stream that discards it.
        return StartRun.follow(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
                new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void newInstallReachesLogin() throws Exception {
        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void signedInUserWhoHasSeenTheTabsReachesThemUnlessTheProfileIsIncomplete() throws Exception {
        MdlUserInfo user = ManifestActivitiesTest.signIn(server, "13800000018");
        // The test pairs a stored sign-in plus this preference at 1 with landing on the tabs.
        Preferences.putInt("_FIRST_GO_2_APP_V9", 1);
        assertEquals(TabActivity.class, launch().getClass());

        // Clearing sex makes the stored profile incomplete, so the next launch goes to login and
        // the token is emptied; the sign-in is dropped, not kept.
        user.sex = "";
        Preferences.saveUserInfo(user);
        assertEquals(LoginActivity.class, launch().getClass());
        assertEquals("", TokenStore.getToken());
    }

    @Test
    public void newerVersionHoldsTheStartUntilANonForcedCancel() throws Exception {
        server.setLatestVersion(450000, "4.5.00", "fixes", 1, new byte[1]);
        Activity startup = launch();
        assertEquals(StartupActivity.class, startup.getClass());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckUpdateDialog);
        // With 1 as the fourth argument, cancelling shows the must-update toast and the start
        // screen stays open.
        cancel();
        assertEquals(app.getString(R.string.must_update_notice), ShadowToast.getTextOfLatestToast());
        assertFalse(startup.isFinishing());

        // With 0 in that place, the same cancel lets the start go on to login.
        server.setLatestVersion(450000, "4.5.00", "fixes", 0, new byte[1]);
        startup = launch();
        cancel();
        assertEquals(LoginActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    private static void cancel() {
        // Lets 600 ms of main-looper time pass before cancel is clicked, then idles again so the
        // work the click posts has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
