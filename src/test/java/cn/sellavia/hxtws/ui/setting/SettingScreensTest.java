package cn.sellavia.hxtws.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.ui.SetContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import base.android.app.common.utils.HapticSettings;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.BFSwitchDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.Screens;
import cn.sellavia.hxtws.ui.adjustment.TinnitusMaskingActivity;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.tab.SceneActivity;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.Preferences;
import hearing.device.sim.SimulatedHearingAid;

import static cn.sellavia.hxtws.ui.Screens.click;
import static cn.sellavia.hxtws.ui.Screens.dialog;
import static cn.sellavia.hxtws.ui.Screens.signIn;
import static cn.sellavia.hxtws.ui.Screens.text;
import static cn.sellavia.hxtws.ui.Screens.toast;
import static cn.sellavia.hxtws.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        MdlUserInfo u = new MdlUserInfo();
        u.uid = "local";
        Preferences.saveUserInfo(u);
    }

    @After
    public void tearDown() {
        server.stop();
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    private static String s(int res) {
        return MyApp.instance.getString(res);
    }

    /** Opens the settings and waits until the device reading it starts is over. */
    private static SettingActivity open() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 0; i < 30 && dialog() != null && dialog().isShowing(); i++) SimulatedHearingAid.settle();
        return a;
    }

    private static SimulatedHearingAid aid() {
        return SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
    }

    private static void confirm() {
        Dialog d = dialog();
        assertTrue(d instanceof CommonDialog && d.isShowing());
        d.findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hapticFeedbackToggles() {
        boolean before = HapticSettings.isEnabled();
        SettingActivity a = open();
        assertEquals(before, a.findViewById(R.id.tvHapticFeedback).isSelected());
        click(a, R.id.tvHapticFeedback);
        assertEquals(!before, HapticSettings.isEnabled());
        assertEquals(!before, a.findViewById(R.id.tvHapticFeedback).isSelected());
        assertEquals(View.GONE, a.findViewById(R.id.tvUnboundWechat).getVisibility());
    }

    @Test
    public void helpAndDebugNeedsTheAudiometristPassword() {
        SettingActivity a = open();
        click(a, R.id.tvHelpDebug);
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetContentActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(5, ask.requestCode);
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "guess"));
        assertEquals(s(R.string.input_audiometrists_pwd_error), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "<AUDIOMETRIST_PASSWORD>"));
        assertEquals(HelpDebugActivity.class.getName(), started(a));
    }

    @Test
    public void withoutAnEarTheDeviceEntriesRefuse() {
        SettingActivity a = open();
        click(a, R.id.tvGo2BF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(s(R.string.not_support_protocol), toast());
        click(a, R.id.tvTinnitusMasking);
        assertEquals(s(R.string.device_no_connected), toast());
        click(a, R.id.tvUploadParam);
        assertEquals(s(R.string.device_no_connected), toast());
        click(a, R.id.tvResetFactory);
        confirm();
        assertEquals(s(R.string.disconnected), toast());
    }

    @Test
    public void bfSwitchAndSceneFollowTheStatusReply() {
        SimulatedHearingAid aid = aid();
        SettingActivity a = open();
        click(a, R.id.tvGo2BF);
        SimulatedHearingAid.settle();
        assertTrue(dialog() instanceof BFSwitchDialog);
        dialog().dismiss();
        click(a, R.id.tvScene);
        SimulatedHearingAid.settle();
        Intent scene = shadowOf(a).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), scene.getComponent().getClassName());
        assertTrue(scene.getBooleanExtra("_FROM_SETTING", false));

        aid.battery = 10;
        click(a, R.id.tvGo2BF);
        SimulatedHearingAid.settle();
        assertEquals(s(R.string.low_battery_no_do), toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("no time-out notice follows the answer", s(R.string.low_battery_no_do), toast());
    }

    @Test
    public void tinnitusMaskingAndFactoryResetWithAnEar() {
        aid();
        SettingActivity a = open();
        click(a, R.id.tvTinnitusMasking);
        assertEquals(TinnitusMaskingActivity.class.getName(), started(a));
        click(a, R.id.tvResetFactory);
        confirm();
        assertTrue(dialog() instanceof WriteParam2DeviceDialog);
        for (int i = 0; i < 30 && !s(R.string.handle_success).equals(toast()); i++) SimulatedHearingAid.settle();
        assertEquals(s(R.string.handle_success), toast());
    }

    @Test
    public void deviceParamsAreUploaded() throws Exception {
        signIn(server, "13800000020");
        aid();
        SettingActivity a = open();
        click(a, R.id.tvUploadParam);
        until(() -> s(R.string.handle_success).equals(toast()));
        assertEquals(1, server.uploads.get("device/params/upload").size());
    }

    @Test
    public void logOffDeletesTheAccountAndLogOutKeepsIt() throws Exception {
        signIn(server, "13800000021");
        SettingActivity a = open();
        click(a, R.id.tvLogout);
        confirm();
        assertNull(Preferences.getUserInfo());
        assertEquals("cn.sellavia.hxtws.ui.user.LoginActivity", started(a));
        assertTrue(server.userIdOf("13800000021") != null);

        signIn(server, "13800000021");
        SettingActivity b = open();
        click(b, R.id.tvLogoff);
        confirm();
        until(() -> Preferences.getUserInfo() == null);
        assertEquals("cn.sellavia.hxtws.ui.user.LoginActivity", started(b));
        assertNull(server.userIdOf("13800000021"));
    }

    @Test
    public void weChatIsUnbound() throws Exception {
        RecordingView rec = new RecordingView();
        Map<String, Object> p = new HashMap<>();
        p.put("channel", 2);
        p.put("openid", "o1");
        p.put("unionid", "u1");
        new LoginPresenter(rec.as(LoginView.class)).loginByWeChat(p);
        cn.sellavia.hxtws.entity.MdlLoginResponse r = rec.<cn.sellavia.hxtws.entity.MdlLoginResponse>await("onWechatLoginResult").Data;
        MdlUserInfo u = new MdlUserInfo();
        u.uid = r.getId();
        u.wx_unionid = r.getUnionId();
        Preferences.saveUserInfo(u);

        SettingActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvUnboundWechat).getVisibility());
        click(a, R.id.tvUnboundWechat);
        confirm();
        until(() -> a.findViewById(R.id.tvUnboundWechat).getVisibility() == View.GONE);
        assertEquals(s(R.string.handle_success), toast());
        assertEquals("", Preferences.getUserInfo().wx_unionid);
    }

    @Test
    public void aboutAndHelpShowsVersionAgreementsAndAboutText() {
        AboutAndHelpActivity a = Robolectric.buildActivity(AboutAndHelpActivity.class).setup().get();
        assertEquals("Version 4.4.00", text(a, R.id.tvVersion));
        click(a, R.id.tvServiceAgreement);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(s(R.string.server_agreement_url), web.getDataString());
        click(a, R.id.tvAbout);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(text(about, R.id.tvContent).startsWith("Hearing Aid helps you"));
    }
}
