package cn.sellavia.hxtws.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcelable;

import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlTestRecord;
import cn.sellavia.hxtws.entity.MdlTestRecordItem;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import hearing.device.sdk.util.Preferences;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.EarSide;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens every activity of the merged manifest as its callers start it, signed in: a missing resource or a
 * crash fails. A screen that needs a linked device may finish itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {
    /**
     * A local HTTP server the app's requests are pointed at for the whole test.
     */
    private BackendServer server;
    private MdlUserInfo user;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which is then read back to build the base URL
        // for HttpManager.
        server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        // setUp signs in first, so every screen opens with a saved user and token, and
        // BindingPhoneActivity gets a real uid.
        user = signIn(server, "13800000017");
    }

    /** Signs in by code through the app's login presenter (the token is kept) and saves the user. */
    static MdlUserInfo signIn(BackendServer server, String phone) throws Exception {
        // RecordingView records presenter callbacks as a LoginView; await blocks until the named
        // callback has arrived and returns its argument.
        RecordingView rec = new RecordingView();
        LoginPresenter login = new LoginPresenter(rec.as(LoginView.class));
        Map<String, Object> p = new HashMap<>();
        p.put("cellPhoneNo", phone);
        login.getPhoneCheckCode(p);
        rec.await("onCheckCodeSent");
        // The same map is reused, so cellPhoneNo stays in the login request alongside channel and
        // the code.
        p.put("channel", 1);
        // The code is read back from the server, which issued it for this phone number.
        p.put("verificationCode", server.lastCode(phone));
        login.loginByCheckCode(p);
        MdlLoginResponse resp = rec.<MdlLoginResponse>await("onPhoneLoginResult").Data;
        // The user is built here from the login reply plus a fixed name and sex, then stored where
        // the app reads the signed-in user.
        MdlUserInfo user = new MdlUserInfo();
        user.uid = resp.getId();
        user.phone = resp.getCellPhoneNo();
        user.name = "Ann";
        user.sex = "F";
        Preferences.saveUserInfo(user);
        return user;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills info.activities with every activity declared in the merged
        // manifest.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo a : info.activities) {
            // asSubclass makes a declared entry that is not an Activity fail with
            // ClassCastException, which is outside the try and so fails the test.
            Class<? extends Activity> cls = Class.forName(a.name).asSubclass(Activity.class);
            // Keys the extras by simple class name: "cn.sellavia.hxtws.ui.SceneActivity" becomes
            // "SceneActivity".
            Intent intent = extras(new Intent(app, cls), a.name.substring(a.name.lastIndexOf('.') + 1));
            try {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
                for (int i = 0; i < 8; i++) { // the replies to what it asked the server on opening
                    // Sleeps in real time because server replies arrive on other threads; idling
                    // the looper afterward runs the callbacks they posted.
                    Thread.sleep(40);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Takes the screen through its remaining lifecycle so onPause, onStop and
                // onDestroy errors are caught as well.
                c.pause().stop().destroy();
            } catch (Throwable t) {
                // Any Throwable, errors included, is reported with the activity's name so the
                // failing screen is identified.
                throw new AssertionError(a.name + " does not open", t);
            }
        }
    }

    /** The extras each screen's callers put (grep putExtra), so it opens the way the app opens it. */
    private Intent extras(Intent i, String name) {
        switch (name) {
            case "SceneActivity":
                return i.putExtra("_FROM_SETTING", true);
            case "TestRecordDetailActivity":
                MdlTestRecord r = new MdlTestRecord();
                // The record has one left-ear detail at 1000 Hz with a 40 dB threshold.
                r.testTime = "2026-01-02 10:00:00";
                MdlTestRecordItem item = new MdlTestRecordItem();
                item.leftRight = BaseCommonConstants.EAR_LEFT;
                item.frequency = 1000;
                item.auditoryThreshold = 40;
                r.details = Collections.singletonList(item);
                return i.putExtra("_CONTENT", r);
            case "StaticAudiometryActivity":
                // The cast selects the Parcelable overload of putExtra for the EarSide value.
                return i.putExtra("_HANDLE_POSITION", (Parcelable) EarSide.Left);
            case "AdjustmentTimbreActivity":
            case "AdjustmentToneActivity":
                // Eight levels, used for both the hearing and the uncomfortable arrays.
                float[] levels = {40, 40, 45, 50, 55, 60, 60, 65};
                return i.putExtra("_HANDLE_POSITION", (Parcelable) EarSide.Left)
                        .putExtra("EXTRA_HEARING_ARRAY", levels).putExtra("EXTRA_UNCOMFORTABLE_ARRAY", levels);
            case "ProfessionalAudiometryResultActivity":
            case "UncomfortableThresholdResultActivity":
                // Two items, at modes 21 and 22, on the same 1000 Hz frequency.
                return i.putParcelableArrayListExtra("_CONTENT", new ArrayList<>(Arrays.asList(
                        new MdlAudiometryItem(21, 1000, 40, 40), new MdlAudiometryItem(22, 1000, 95, 95))));
            case "BindingPhoneActivity":
                // Uses the uid from setUp's sign-in.
                return i.putExtra("_ID", user.uid);
            case "SetContentActivity":
                return i.putExtra("_TITLE", "Name").putExtra("_LABEL", "Name").putExtra("_CONTENT", "Ann");
            case "UseCourseActivity":
                return i.putExtra("_FROM_LOGIN", true);
            case "SelectRubberStopperActivity":
                return i.putExtra("EXTRA_WANT_GO_2_UNCOMFORTABLE", true);
            // Other screens open with a bare intent.
            default:
                return i;
        }
    }
}
