/*
 * Startup screen that first makes sure notifications are enabled, then either checks for an app
 * update online or waits briefly offline, and finally routes to login or the tab screen. When
 * notifications are off, a GIF dialog is shown; its confirm button opens the system settings with
 * request code 3, and onActivityResult rechecks the permission and continues only if it is now
 * granted. The update result from StartupPresenter either shows an update dialog or moves on.
 * gotoNextScreen clears an incomplete login before choosing the target, and onDestroy dismisses
 * both dialogs.
 */
package cn.sellavia.hxtws.ui;

import hearing.device.sdk.util.Preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.NetworkUtil;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.TokenStore;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.CheckUpdateDialog;
import cn.sellavia.hxtws.entity.MdlAppVersion;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.mvp.presenter.StartupPresenter;
import cn.sellavia.hxtws.ui.mvp.view.StartupView;
import cn.sellavia.hxtws.ui.tab.TabActivity;
import cn.sellavia.hxtws.ui.user.LoginActivity;

import com.sandy.guoguo.babylib.dialogs.GifDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 启动页
 */
public class StartupActivity extends MVPBaseActivity<StartupPresenter> implements StartupView {

    private CheckUpdateDialog updateDialog;
    /**
     * Kept so onActivityResult can check again whether notifications are enabled after the
     * settings screen returns.
     */
    private NotificationManagerCompat notificationManager;
    private GifDialog gifDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_startup;
    }

    @Override
    protected void initView() {
        notificationManager = NotificationManagerCompat.from(this);
        if (!notificationManager.areNotificationsEnabled()) {
            showNotificationPermissionDialog();
        } else {
            waitAndProceed();
        }
    }

    @Override
    protected void initStatusBar() {

    }

    @Override
    protected StartupPresenter createPresenter() {
        return new StartupPresenter(this);
    }

    @Override
    public void onCheckUpdateResult(MdlBaseHttpResp<MdlAppVersion> resp) {
        // Every branch except the newer-version one navigates away: a non-zero code, null data
        // (reported to Bugly as a caught exception first) and an up-to-date app all call
        // gotoNextScreen.
        if (resp.Code == 0) {
            MdlAppVersion version = resp.Data;
            if(null==version){
                CrashReport.postCatchedException(new Exception("版本检测，怎么会返回个空对象----------："+resp.toString()));
                gotoNextScreen();
                return;
            }
            ToastUtil.log("检查版本更新的情况：%s", version.toString());
            // Example: a local version code of 12 against a server value of 13 opens the update
            // dialog, which then decides the navigation.
            if (StringUtils.getVersionCode() < version.getVersionCode()) {
                showUpdateDialog(version);
            } else {
                ToastUtil.log("当前APP是最新版本");
                gotoNextScreen();
            }
        } else {
            gotoNextScreen();
        }
    }

    @Override
    public void showLoading() {
        LoadingHelper.show(this);
    }

    @Override
    public void hideLoading() {
        LoadingHelper.dismiss(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning with notifications still off does nothing here, so startup does not proceed.
        if (3 == requestCode) {
            if (notificationManager.areNotificationsEnabled()) {
                dismissGifDialog();
                waitAndProceed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissUpdateDialog();
        dismissGifDialog();
        // Drops the offline wait, so a screen left within it opens nothing.
        HandlerHolder.getHandler().removeCallbacksAndMessages(this);
    }

    private void gotoNextScreen() {

        String token = TokenStore.getToken();
        MdlUserInfo userInfo = Preferences.getUserInfo();
        //用户资料不完整时清空登录凭证
        if (userInfo == null || TextUtils.isEmpty(userInfo.phone) || TextUtils.isEmpty(userInfo.uid) || TextUtils.isEmpty(userInfo.sex)) {
            token = "";
            TokenStore.setToken("");
            HttpManager.getInstance().setToken("");
        }

        Intent intent = new Intent();
        // Login wins when the token is empty or the stored flag under that key is 0, its default.
        // A token "abc" with the flag at 1 opens TabActivity; the same token with the flag at 0
        // opens login.
        if (TextUtils.isEmpty(token) || 0 == Preferences.getInt("_FIRST_GO_2_APP_V9", 0)) {
            intent.setClass(this, LoginActivity.class);
        } else {
            intent.setClass(this, TabActivity.class);
        }

        startActivity(intent);
        // Finishing keeps the startup screen out of the back stack.
        finish();
    }

    private void showUpdateDialog(MdlAppVersion version) {

        String msg = StringUtils.format(ResUtil.getString(R.string.check_new_version), version.getUpdateInfo());
        updateDialog = new CheckUpdateDialog(this, msg, version, new CheckUpdateDialog.CancelListener() {
            @Override
            public void onCancel() {
                // On a forced update, cancel only repeats the notice, so the app stays on this
                // screen. A non-forced cancel dismisses the dialog and continues.
                if (1 == version.getLastForce())
                    ToastUtil.show(R.string.must_update_notice);
                else {
                    updateDialog.dismiss();
                    gotoNextScreen();
                }
            }
        });
        updateDialog.show();
    }

    /**
     * When online, the update check result drives navigation. When offline, the check is skipped
     * and the next screen opens after 1500 ms unless this screen is destroyed first.
     */
    private void waitAndProceed() {
        if (NetworkUtil.isAvailable(this)) {
            presenter.checkUpdate();
        } else {
            //间隔一段时间再跳转到下一个界面
            HandlerHolder.getHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    gotoNextScreen();
                }
            }, this, SystemClock.uptimeMillis() + 1500);
        }


    }

    private void showNotificationPermissionDialog() {
        gifDialog = new GifDialog(this, ResUtil.getString(R.string.notify_notice_title), ResUtil.getString(R.string.notify_notice_msg)
                , new GifDialog.ButtonListener() {
            @Override
            public void onCancel() {
                ToastUtil.show(R.string.notify_notice_msg);
                // continueOnCancel returns false, so cancelling only shows the notice and startup
                // does not proceed from here.
                if (continueOnCancel())
                    waitAndProceed();
            }

            @Override
            public void onConfirm() {

                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    // Settings.EXTRA_APP_PACKAGE is added only from Android O, where the
                    // notification settings action accepts it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                    }
                    // 跳转到本应用的通知设置界面进行操作
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                    startActivityForResult(intent, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the notification settings screen cannot be opened, the app details screen
                    // is tried under the same request code, so its return is handled the same way.
                    try {
                        Intent detailsIntent = new Intent();
                        detailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        detailsIntent.setData(Uri.fromParts("package", StartupActivity.this.getPackageName(), null));
                        startActivityForResult(detailsIntent, 3);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            @Override
            public boolean continueOnCancel() {
                return false;
            }
        });
        gifDialog.show();
        gifDialog.setGif(R.drawable.gif_notify_enable);
    }

    private void dismissUpdateDialog() {
        // Dismisses only a showing dialog and drops the reference, so onDestroy can call it
        // whether or not the dialog was ever created.
        if (null != updateDialog) {
            if (updateDialog.isShowing())
                updateDialog.dismiss();
            updateDialog = null;
        }

    }

    private void dismissGifDialog() {
        if (null != gifDialog) {
            if (gifDialog.isShowing())
                gifDialog.dismiss();
            gifDialog = null;
        }

    }
}
