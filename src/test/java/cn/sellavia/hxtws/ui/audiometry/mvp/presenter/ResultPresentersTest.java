/*
 * Tests two result presenters through RecordingView proxies for their views. Each test feeds six
 * right-ear levels, or a prebuilt result, and reads back named view callbacks. Tests that upload
 * first sign in against a local BackendServer, and HttpManager is pointed at that server's port.
 * Replies are awaited by running the main looper, and tearDown stops whichever server the server
 * field holds.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryResultView;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.ProfessionalAudiometryResultView;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultPresentersTest {
    /**
     * One recording view serves every presenter in a test, so callbacks from login and from the
     * result presenter land in the same names and calls lists.
     */
    private final RecordingView rec = new RecordingView();
    private BackendServer server;

    @After
    public void tearDown() {
        // Only tests that signed in set server, so the calculation-only test reaches here with
        // null.
        if (server != null) server.stop();
    }

    /** Signs a new user in on a fresh server; the app keeps the user. */
    public static BackendServer signIn(RecordingView rec) throws Exception {
        // The base URL is built from server.port() because start is given 0 rather than a fixed
        // port; the caller owns the returned server and must stop it.
        BackendServer server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        LoginPresenter login = new LoginPresenter(rec.as(LoginView.class));
        Map<String, Object> p = new HashMap<>();
        p.put("cellPhoneNo", "13900000001");
        // The check code has to be requested and its callback awaited before lastCode can return a
        // code for this number.
        login.getPhoneCheckCode(p);
        rec.await("onCheckCodeSent");
        p.put("channel", 1);
        p.put("verificationCode", server.lastCode("13900000001"));
        login.loginByCheckCode(p);
        MdlUserInfo user = new MdlUserInfo();
        // The uid is taken from the login reply and saved through Preferences, so later uploads in
        // the same test run as this user.
        user.uid = rec.<MdlLoginResponse>await("onPhoneLoginResult").Data.getId();
        Preferences.saveUserInfo(user);
        return server;
    }

    /** Right-ear hearing levels at 250..6000 Hz. */
    private static ArrayList<MdlAudiometryItem> rightEar(int mode, int... db) {
        ArrayList<MdlAudiometryItem> items = new ArrayList<>();
        int[] f = {250, 500, 1000, 2000, 4000, 6000};
        // Both level arguments of each item get the same value; db needs at least six entries or
        // the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < f.length; i++) items.add(new MdlAudiometryItem(mode, f[i], db[i], db[i]));
        return items;
    }

    @Test
    public void averagesTakeTheFourAverageFrequenciesWithIntegerDivision() {
        ProfessionalAudiometryResultPresenter presenter = new ProfessionalAudiometryResultPresenter(rec.as(ProfessionalAudiometryResultView.class));
        // The averages use only 500, 1000, 2000 and 4000 Hz: (30+35+40+42)/4 = 147/4 = 36 with
        // integer division, and the 100 dB at 250 and 6000 Hz are ignored; the left-ear average is
        // 0 and its chart entry is null because no left items were given.
        presenter.calculateResult(rightEar(11, 100, 30, 35, 40, 42, 100));
        // No await here: the result is already the first recorded call when calculateResult
        // returns.
        MdlBaseHttpResp<VOAudiometryFinalResult> resp = (MdlBaseHttpResp<VOAudiometryFinalResult>) rec.calls.get(0)[0];
        assertEquals(0, resp.Code);
        assertEquals(Arrays.asList(0, 36), resp.Data.averageList);
        assertEquals(EarSide.Right, resp.Data.side);
        assertNull(resp.Data.chartDataList.get(0));
        assertEquals(6, resp.Data.chartDataList.get(1).getEntries().size());
    }

    @Test
    public void hearingResultIsSavedThenItsPrescriptionAndTheCountdownRuns() throws Exception {
        server = signIn(rec);
        ProfessionalAudiometryResultPresenter presenter = new ProfessionalAudiometryResultPresenter(rec.as(ProfessionalAudiometryResultView.class));
        presenter.calculateResult(rightEar(11, 25, 30, 35, 40, 45, 50));
        VOAudiometryFinalResult result = rec.<VOAudiometryFinalResult>await("onResultCalculated").Data;
        presenter.uploadResult(result);
        MdlBaseHttpResp<Object> saved = rec.await("onResultUploaded");
        assertEquals(0, saved.Code);
        presenter.sendPrescription();
        assertEquals(0, rec.await("onPrescriptionSent").Code);
        // The prescription upload carries the record id the save returned, so sendPrescription has
        // to follow onResultUploaded.
        JsonObject prescription = server.uploads.get("prescription/upload").get(0);
        assertEquals(saved.Data, prescription.get("recordId").getAsString());

        presenter.startCountdown(5);
        // Eight simulated seconds leave room for the countdown to run from 5 down to and including
        // 0, six ticks in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        List<Object> ticks = new ArrayList<>();
        // await returns only one call, so every onCountdown argument is gathered by scanning the
        // recorded names.
        for (int i = 0; i < rec.names.size(); i++) if (rec.names.get(i).equals("onCountdown")) ticks.add(rec.calls.get(i)[0]);
        assertEquals(Arrays.<Object>asList(5, 4, 3, 2, 1, 0), ticks);
    }

    @Test
    public void uncomfortableSaveStartsTheWriteAndThePrescriptionEndsTheChain() throws Exception {
        server = signIn(rec);
        AudiometryResultPresenter presenter = new AudiometryResultPresenter(rec.as(AudiometryResultView.class));
        // Mode 12 items go through loadResult; the 1000 Hz entry, 105, comes back as the right
        // ear's uncomfortable level for that frequency.
        presenter.loadResult(rightEar(12, 100, 100, 105, 110, 95, 95));
        VOAudiometryFinalResult result = rec.<VOAudiometryFinalResult>await("onResult").Data;
        assertEquals(105, result.rightUncomfortableDB.get(1000));
        presenter.saveResult(result);
        assertEquals(0, rec.await("onResultSaved").Code);
        // Saving alone sends no prescription; only the explicit submitPrescription call below
        // does.
        assertTrue(!rec.names.contains("onPrescriptionSent"));
        presenter.submitPrescription();
        assertEquals(0, rec.await("onPrescriptionSent").Code);
    }

    @Test
    public void aReplyAfterDetachReachesNoView() throws Exception {
        server = signIn(rec);
        ProfessionalAudiometryResultPresenter presenter = new ProfessionalAudiometryResultPresenter(rec.as(ProfessionalAudiometryResultView.class));
        // The static build gives a result without any view callback, so the only reply in flight
        // is the upload's.
        VOAudiometryFinalResult result = ResultPresenter.build(rightEar(11, 25, 30, 35, 40, 45, 50)).Data;
        presenter.uploadResult(result);
        presenter.detachView();
        // About a second of real time with the looper idled each round gives the network reply
        // time to arrive and be posted before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(rec.names.toString(), !rec.names.contains("onResultUploaded"));
    }
}
