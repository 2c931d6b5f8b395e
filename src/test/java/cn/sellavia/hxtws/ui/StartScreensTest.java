/*
 * Covers the start-up screen's routing (notification gate, version check, saved user, offline
 * start), the usage course and the "me" screen with its profile editing. Each test opens screens
 * through ScreenTest's open, drives them with Screens' clicks and waits, and reads which activity
 * each screen started. A simulated aid is connected only where a screen's path depends on a linked
 * device.
 */
package cn.sellavia.hxtws.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import base.android.app.common.utils.TokenStore;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.CheckUpdateDialog;
import cn.sellavia.hxtws.dialog.CongratulationDialog;
import cn.sellavia.hxtws.ui.audiometry.SelectRubberStopperActivity;
import cn.sellavia.hxtws.ui.setting.SettingActivity;
import cn.sellavia.hxtws.ui.tab.TabActivity;
import cn.sellavia.hxtws.ui.user.LoginActivity;
import cn.sellavia.hxtws.ui.user.ProfileInfoActivity;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.Preferences;

import static cn.sellavia.hxtws.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartScreensTest extends ScreenTest {
    /**
     * Waits until the screen has started something, then takes that intent off the queue and
     * returns its class name.
     */
    private static String next(Activity a) {
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return started(a);
    }

    @Test
    public void notificationGateHoldsTheStartUntilEnabled() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications are off, so start-up shows its gate dialog first; cancelling only toasts,
        // while confirming opens the system notification settings for a result.
        shadowOf(nm).setNotificationsEnabled(false);
        StartupActivity a = open(StartupActivity.class, null);
        Dialog d = dialog();
        click(d, R.id.btnCancel);
        assertToast(R.string.notify_notice_msg);
        click(d, R.id.btnConfirm);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // A returned result with notifications still off keeps the gate open; once they are on,
        // the same result closes it and start-up goes on to login.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(d.isShowing());
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(d.isShowing());
        assertEquals(LoginActivity.class.getName(), next(a));
    }

    @Test
    public void newerVersionIsOfferedAndAForcedOneCannotBeSkipped() {
        // The latest version has 1 in the fourth argument, and cancelling is refused with a toast;
        // the second open uses 0, and there cancel lets start-up go on to login.
        server.setLatestVersion(440001, "4.4.01", "Fixes", 1, "apk".getBytes());
        StartupActivity a = open(StartupActivity.class, null);
        until(() -> dialog() instanceof CheckUpdateDialog);
        Dialog d = dialog();
        click(d, R.id.tv_cancel);
        assertToast(R.string.must_update_notice);
        // The back press comes before confirming, and the same dialog must still be there to take
        // the confirm click.
        d.onBackPressed();
        click(d, R.id.tv_confirm);
        // Waits until the dialog's message shows the download-success text.
        until(() -> s(R.string.download_app_ok).equals(((TextView) d.findViewById(R.id.tvMsg)).getText().toString()));

        server.setLatestVersion(440001, "4.4.01", "Fixes", 0, "apk".getBytes());
        StartupActivity b = open(StartupActivity.class, null);
        // Waits for a new update dialog, since the first one is still the latest until the second
        // screen shows its own.
        until(() -> dialog() != d && dialog() instanceof CheckUpdateDialog);
        click(dialog(), R.id.tv_cancel);
        assertEquals(LoginActivity.class.getName(), next(b));
    }

    @Test
    public void startRoutesBySavedUserTokenAndFirstVisit() throws Exception {
        // A signed-in user with no first-visit flag still goes to login; with the flag set to 1
        // start-up opens the tabs.
        signIn("13800000050");
        assertEquals(LoginActivity.class.getName(), next(open(StartupActivity.class, null)));
        Preferences.putInt("_FIRST_GO_2_APP_V9", 1);
        assertEquals(TabActivity.class.getName(), next(open(StartupActivity.class, null)));

        // With the saved sex cleared, start-up returns to login and the stored token becomes
        // empty.
        Preferences.getUserInfo().sex = null;
        Preferences.saveUserInfo(Preferences.getUserInfo());
        assertEquals(LoginActivity.class.getName(), next(open(StartupActivity.class, null)));
        assertEquals("", TokenStore.getToken());
    }

    @Test
    public void offlineStartWaitsThenGoesOn() {
        // With no active network nothing is started after one second of fake time, but login is
        // started after the second.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartupActivity a = open(StartupActivity.class, null);
        idle(1);
        assertNull(started(a));
        idle(1);
        assertEquals(LoginActivity.class.getName(), started(a));
    }

    @Test
    public void courseGuidesThroughFiveStepsThenOpensTheTabs() {
        UseCourseActivity a = open(UseCourseActivity.class, new Intent().putExtra("_FROM_LOGIN", true));
        ((RadioGroup) a.findViewById(R.id.rgDevice)).check(R.id.rbDouble);
        Dialog guide = dialog();
        for (int i = 0; i < 5; i++) click(guide, R.id.btnNext);
        assertTrue(dialog() instanceof CongratulationDialog);
        click(dialog(), R.id.tvNext);
        Intent tabs = shadowOf(a).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        // The tabs intent carries 2 under this exact key, and the course screen finishes itself.
        assertEquals(2, tabs.getIntExtra("_DATA ", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void meShowsTheUserAndOpensItsEntries() throws Exception {
        // The age is set and saved after sign-in, so the screen shows sex "F" as Female with age
        // 30.
        cn.sellavia.hxtws.entity.MdlUserInfo u = signIn("13800000051");
        u.age = "30";
        Preferences.saveUserInfo(u);
        MineActivity a = open(MineActivity.class, null);
        assertEquals("Female 30 " + s(R.string.year_old), text(a, R.id.tvSexAgeUsageTime));
        // With no aid connected the hearing test entry only toasts; after a right aid connects, a
        // fresh screen opens the rubber stopper screen instead.
        click(a, R.id.tvHearingThresholdTest);
        assertToast(R.string.device_no_connected);
        click(a, R.id.toolbarRight);
        assertEquals(SettingActivity.class.getName(), started(a));
        // The server has no newer version here, so the update check toasts that no update is
        // needed.
        click(a, R.id.tvUpdate);
        untilToast(R.string.app_need_not_2_update);
        click(a, R.id.btnEditInfo);
        ShadowActivity.IntentForResult profile = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProfileInfoActivity.class.getName(), profile.intent.getComponent().getClassName());

        ProfileInfoActivity info = open(ProfileInfoActivity.class, profile.intent);
        click(info, R.id.tvEditInfo);
        // Completes the edit screen with RESULT_OK; back then leaves the profile screen with
        // RESULT_OK as its own result.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        info.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        aid(EarSide.Right);
        MineActivity b = open(MineActivity.class, null);
        click(b, R.id.tvHearingThresholdTest);
        assertEquals(SelectRubberStopperActivity.class.getName(), started(b));
    }
}
