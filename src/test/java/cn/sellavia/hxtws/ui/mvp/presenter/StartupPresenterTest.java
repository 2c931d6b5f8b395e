/*
 * Tests that the startup presenter's version check reports back when the server is unreachable,
 * and that a detached presenter's reply never reaches its old view. Both use RecordingView proxies
 * and a local BackendServer.
 */
package cn.sellavia.hxtws.ui.mvp.presenter;

import android.os.Looper;

import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.sellavia.hxtws.entity.MdlAppVersion;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.mvp.view.StartupView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupPresenterTest {
    private BackendServer server;
    private final RecordingView rec = new RecordingView();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void versionCheckWithTheServerDownStillCallsBack() throws Exception {
        // Starting and stopping a server yields a port with nothing listening, so the request
        // fails.
        BackendServer down = new BackendServer().start(0);
        down.stop();
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + down.port() + "/");
        new StartupPresenter(rec.as(StartupView.class)).checkUpdate();
        // A failed request still calls back, with a non-zero Code.
        assertNotEquals(0, rec.await("onCheckUpdateResult").Code);
        assertTrue(rec.names.contains("hideLoading"));
    }

    @Test
    public void replyAfterDetachReachesNoView() throws Exception {
        server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        server.setLatestVersion(450000, "4.5.00", "fixes", 0, new byte[1]);
        StartupPresenter detached = new StartupPresenter(rec.as(StartupView.class));
        detached.checkUpdate();
        detached.detachView();
        RecordingView later = new RecordingView();
        // A second presenter on a fresh view makes the same request, and its reply shows when the
        // server has answered.
        new StartupPresenter(later.as(StartupView.class)).checkUpdate();
        assertEquals(450000, (int) later.<MdlAppVersion>await("onCheckUpdateResult").Data.getVersionCode());
        // The half-second sleep and idle let the first presenter's reply arrive as well; the
        // detached view must still hold only showLoading.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("showLoading"), rec.names);
    }
}
