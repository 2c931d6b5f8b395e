/*
 * Drives the settings screen and the about screens through the ScreenTest helpers. A local user is
 * saved before each test, and some tests add a simulated aid and a signed-in account on the test
 * server. The tests cover the haptic toggle, the password gate in front of the help-and-debug
 * menu, and the device entries with and without an ear. They also cover parameter upload, log-out,
 * account removal, WeChat unbinding, the version line and the agreement link. Effects on the
 * server are checked through server.uploads and server.userIdOf.
 */
package cn.sellavia.hxtws.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sandy.guoguo.babylib.ui.SetContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import base.android.app.common.utils.HapticSettings;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.BFSwitchDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.ScreenTest;
import cn.sellavia.hxtws.ui.adjustment.TinnitusMaskingActivity;
import cn.sellavia.hxtws.ui.tab.SceneActivity;
import cn.sellavia.hxtws.ui.user.ProfileEditActivity;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.Preferences;
import hearing.device.sim.SimulatedHearingAid;

import static cn.sellavia.hxtws.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingScreensTest extends ScreenTest {
    /**
     * Class name of the screen that both log-out and log-off must start.
     */
    private static final String LOGIN = "cn.sellavia.hxtws.ui.user.LoginActivity";

    /**
     * Saves a user with uid local before every test, so the settings screen opens with a user
     * present.
     */
    @Before
    public void localUser() {
        MdlUserInfo u = new MdlUserInfo();
        u.uid = "local";
        Preferences.saveUserInfo(u);
    }

    /**
     * Opens settings and settles up to 30 rounds while a dialog is showing, so work started on
     * opening has ended; the cap stops a dialog that never closes from hanging the test.
     */
    private static SettingActivity settings() {
        SettingActivity a = open(SettingActivity.class, null);
        for (int i = 0; i < 30 && dialog() != null && dialog().isShowing(); i++) SimulatedHearingAid.settle();
        return a;
    }

    @Test
    public void hapticToggleAndHelpBehindTheAudiometristPassword() {
        // Read before opening, so the test checks a flip from whatever value it starts with.
        boolean before = HapticSettings.isEnabled();
        SettingActivity a = settings();
        click(a, R.id.tvHapticFeedback);
        assertEquals(!before, HapticSettings.isEnabled());
        assertEquals(!before, a.findViewById(R.id.tvHapticFeedback).isSelected());

        click(a, R.id.tvHelpDebug);
        // The password screen is started for a result, and the same request is answered twice:
        // first wrong, then right.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetContentActivity.class.getName(), started(a));
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "guess"));
        assertToast(R.string.input_audiometrists_pwd_error);
        // The audiometrist password opens the help-and-debug menu.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "<AUDIOMETRIST_PASSWORD>"));
        assertEquals(HelpDebugActivity.class.getName(), started(a));
    }

    @Test
    public void withoutAnEarTheDeviceEntriesRefuse() {
        SettingActivity a = settings();
        // With no ear, the BF entry ends in the unsupported-protocol toast after idle(7).
        click(a, R.id.tvGo2BF);
        idle(7);
        assertToast(R.string.not_support_protocol);
        click(a, R.id.tvTinnitusMasking);
        assertToast(R.string.device_no_connected);
        // Factory reset still asks for confirmation, then reports the link as disconnected.
        click(a, R.id.tvResetFactory);
        confirm();
        assertToast(R.string.disconnected);
    }

    @Test
    public void bfSwitchSceneTinnitusAndFactoryResetWithAnEar() {
        // With a right ear, BF opens its switch dialog, which is dismissed so the next taps reach
        // the screen.
        aid(EarSide.Right);
        SettingActivity a = settings();
        click(a, R.id.tvGo2BF);
        until(() -> dialog() instanceof BFSwitchDialog);
        dialog().dismiss();
        click(a, R.id.tvScene);
        // The scene screen is waited for with until, while tinnitus masking is started at once.
        until(() -> SceneActivity.class.getName().equals(started(a)));
        click(a, R.id.tvTinnitusMasking);
        assertEquals(TinnitusMaskingActivity.class.getName(), started(a));
        click(a, R.id.tvResetFactory);
        confirm();
        // Confirming the reset shows the write dialog and ends in the success toast.
        assertTrue(dialog() instanceof WriteParam2DeviceDialog);
        untilToast(R.string.handle_success);

    }

    @Test
    public void paramsUploadLogOutAndLogOff() throws Exception {
        // A signed-in account is needed for the upload and for checking log-out and log-off on the
        // server.
        signIn("13800000021");
        aid(EarSide.Right);
        SettingActivity a = settings();
        click(a, R.id.tvUploadParam);
        untilToast(R.string.handle_success);
        // Exactly one body is recorded under the upload path.
        assertEquals(1, server.uploads.get("device/params/upload").size());
        // Log-out clears the saved user and opens login, but keeps the account on the server.
        click(a, R.id.tvLogout);
        confirm();
        assertNull(Preferences.getUserInfo());
        assertEquals(LOGIN, started(a));
        assertNotNull(server.userIdOf("13800000021"));

        // Signing in again with the same number gives a fresh screen for log-off, which is waited
        // for with until and also deletes the account.
        signIn("13800000021");
        SettingActivity b = settings();
        click(b, R.id.tvLogoff);
        confirm();
        until(() -> Preferences.getUserInfo() == null);
        assertEquals(LOGIN, started(b));
        assertNull(server.userIdOf("13800000021"));
    }

    @Test
    public void weChatIsUnbound() throws Exception {
        // Binding WeChat from the profile screen first sets wx_unionid on the saved user.
        String uid = signIn("13800000022").uid;
        click(open(ProfileEditActivity.class, new Intent().putExtra("_ID", uid)), R.id.tvWechat);
        until(() -> Preferences.getUserInfo().wx_unionid != null);

        SettingActivity a = settings();
        click(a, R.id.tvUnboundWechat);
        confirm();
        // After unbinding, the entry is hidden and the stored id is the empty string rather than
        // null.
        until(() -> a.findViewById(R.id.tvUnboundWechat).getVisibility() == View.GONE);
        assertToast(R.string.handle_success);
        assertEquals("", Preferences.getUserInfo().wx_unionid);
    }

    @Test
    public void aboutAndHelpShowsVersionAgreementAndAboutText() {
        AboutAndHelpActivity a = open(AboutAndHelpActivity.class, null);
        assertEquals("Version 4.4.00", text(a, R.id.tvVersion));
        click(a, R.id.tvServiceAgreement);
        // The agreement link opens the URL held in the server_agreement_url string.
        assertEquals(s(R.string.server_agreement_url), shadowOf(a).getNextStartedActivity().getDataString());
        click(a, R.id.tvAbout);
        // The about page is built from the intent the help screen started, so it opens as a real
        // tap would open it.
        AboutUsActivity about = open(AboutUsActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(text(about, R.id.tvContent).startsWith("Hearing Aid helps you"));
    }
}
