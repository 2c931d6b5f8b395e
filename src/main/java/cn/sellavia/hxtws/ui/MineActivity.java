/*
 * Shows the signed-in user's profile summary and routes to hearing tests, test records, customer
 * service, profile editing, settings and an update check. While the view is built it starts an
 * AudioTestController whose callbacks clear the initializing flag; until then every click handler
 * and the exit action only show a wait notice. Both test entries require at least one connected
 * ear and a device that is not busy before opening SelectRubberStopperActivity. The update check
 * goes through MinePresenter, which reports back through onCheckUpdateResult.
 */
package cn.sellavia.hxtws.ui;

import hearing.device.sdk.util.ClickFeedback;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.Preferences;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.CheckUpdateDialog;
import cn.sellavia.hxtws.entity.MdlAppVersion;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.mvp.presenter.MinePresenter;
import cn.sellavia.hxtws.ui.mvp.view.MineView;
import cn.sellavia.hxtws.ui.audiometry.SelectRubberStopperActivity;
import cn.sellavia.hxtws.ui.audiometry.TestRecordListActivity;
import cn.sellavia.hxtws.ui.customer.CustomerServiceActivity;
import cn.sellavia.hxtws.ui.setting.SettingActivity;
import cn.sellavia.hxtws.ui.user.ProfileInfoActivity;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;

/**
 * 我的页面
 */
public class MineActivity extends MVPBaseActivity<MinePresenter> implements MineView {

    private TextView nameView;
    private TextView sexAgeView;


    private CheckUpdateDialog updateDialog;
    private AudioTestController deviceConnector;
    /**
     * True from a successful start() until the connector reports success or failure; ClickHandler
     * and exitActivity read it to refuse actions meanwhile.
     */
    private boolean initializing;

    /**
     * One handler type serves all buttons and the toolbar's right view. Each click first checks
     * initializing, then plays feedback and dispatches on the view id, so an unmatched id gets
     * only the feedback.
     */
    private class ClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View view) {
            if (initializing) {
                ToastUtil.show(R.string.initializing_device_and_wait);
                return;
            }
            ClickFeedback.play();

            switch (view.getId()) {
                case R.id.tvHearingThresholdTest:
                    startHearingTest();
                    break;
                case R.id.tvUncomfortableThresholdTest:
                    startUncomfortableTest();
                    break;
                case R.id.tvTestListenRecord:
                    openTestRecords();
                    break;
                case R.id.tvCustomServiceCenter:
                    openCustomerService();
                    break;
                case R.id.btnEditInfo:
                    openProfile();
                    break;
                case R.id.tvUpdate:
                    checkUpdate();
                    break;

                case R.id.toolbarRight:
                    openSettings();
                    break;
            }
        }
    }

    private void openProfile() {
        // Request code 3 is matched in onActivityResult, which reloads the user info when the
        // profile screen returns RESULT_OK.
        startActivityForResult(new Intent(this, ProfileInfoActivity.class), 3);
    }

    private void checkUpdate() {
        presenter.checkUpdate();
    }

    private void openCustomerService() {
        startActivity(new Intent(this, CustomerServiceActivity.class));
    }


    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void startHearingTest() {
        // Either ear is enough: with the left connected and the right not, this check passes and
        // only the busy check remains.
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        if (DeviceBusyChecker.isBusy(this)) {
            ToastUtil.show(R.string.device_busy_can_not_audiometry);
            return;
        }
        startActivity(new Intent(this, SelectRubberStopperActivity.class));
    }

    private void openTestRecords() {
        startActivity(new Intent(this, TestRecordListActivity.class));
    }

    private void startUncomfortableTest() {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        if (DeviceBusyChecker.isBusy(this)) {
            ToastUtil.show(R.string.device_busy_can_not_audiometry);
            return;
        }
        // Same checks and target as startHearingTest; only this boolean extra marks the
        // uncomfortable-threshold path.
        Intent intent = new Intent(this, SelectRubberStopperActivity.class);
        intent.putExtra("EXTRA_WANT_GO_2_UNCOMFORTABLE", true);
        startActivity(intent);
    }

    @Override
    protected int getTitleResId() {
        return R.string.mine;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine;
    }

    @Override
    public void onCheckUpdateResult(MdlBaseHttpResp<MdlAppVersion> resp) {
        // A non-zero code is dropped without any message. With Code 0, a local version code of 12
        // against a server value of 13 opens the dialog, while an equal or lower server value
        // shows the no-update notice.
        if (resp.Code == 0) {
            MdlAppVersion version = resp.Data;
            ToastUtil.log("检查版本更新的情况：%s", version.toString());
            if (StringUtils.getVersionCode() < version.getVersionCode()) {
                showUpdateDialog(version);
            } else {
                ToastUtil.show(R.string.app_need_not_2_update);
            }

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

    private void showUpdateDialog(MdlAppVersion version) {

        String msg = StringUtils.format(ResUtil.getString(R.string.check_new_version), version.getUpdateInfo());
        // For a forced update (lastForce 1), cancel only repeats the notice and leaves the dialog
        // open; otherwise it dismisses the dialog.
        updateDialog = new CheckUpdateDialog(this, msg, version, new CheckUpdateDialog.CancelListener() {
            @Override
            public void onCancel() {
                if (1 == version.getLastForce())
                    ToastUtil.show(R.string.must_update_notice);
                else updateDialog.dismiss();
            }
        });
        updateDialog.show();
    }

    protected void initToolbar() {
        TextView leftView = findView(R.id.toolbarLeft);
        leftView.setVisibility(View.VISIBLE);
        ResUtil.setDrawables(leftView, R.drawable.dr_ic_back_white, 0, 0, 0);
        toolbarTitle.setTextColor(ResUtil.getColor(R.color.white));
        TextView rightView = findView(R.id.toolbarRight);
        rightView.setVisibility(View.VISIBLE);
        rightView.setText(R.string.setting);
        rightView.setTextSize(ResUtil.getFontSize(R.dimen.font_20));
        rightView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        rightView.setTextColor(ResUtil.getColorStateList(R.color.dc_text_action_white));
        // Settings opens through the same ClickHandler, so it is blocked while initializing just
        // like the buttons.
        rightView.setOnClickListener(new ClickHandler());
    }

    @Override
    protected void initView() {
        initToolbar();
        findView(R.id.tvHearingThresholdTest).setOnClickListener(new ClickHandler());
        findView(R.id.tvUncomfortableThresholdTest).setOnClickListener(new ClickHandler());
        findView(R.id.tvTestListenRecord).setOnClickListener(new ClickHandler());
        findView(R.id.tvCustomServiceCenter).setOnClickListener(new ClickHandler());
        findView(R.id.btnEditInfo).setOnClickListener(new ClickHandler());
        findView(R.id.tvUpdate).setOnClickListener(new ClickHandler());

        nameView = findView(R.id.tvName);
        sexAgeView = findView(R.id.tvSexAgeUsageTime);
        // Must come after the two findView calls above, since refreshUserInfo writes into both
        // text views.
        refreshUserInfo();

        // Sets initializing from start(), which arms the click and exit guards.
        initDeviceConnector();

    }

    @Override
    protected MinePresenter createPresenter() {
        return new MinePresenter(this);
    }


    private void refreshUserInfo() {
        MdlUserInfo userInfo = MyApp.instance.getUserInfo();
        // With no cached user, this clears the stored user info, opens login and finishes. The
        // early return keeps the views untouched.
        if (null == userInfo) {

            Preferences.saveUserInfo(null);

            StringUtils.goLogin(this);

            finish();

            return;
        }
        String name = TextUtils.isEmpty(userInfo.name) ? getString(R.string.not_set) : userInfo.name;
        nameView.setText(name);
        // Builds "sex age year_old", using not_set for each empty part. With both parts empty the
        // text is not_set twice, separated by a space; with age "30" the age part reads "30"
        // followed by the year_old string.
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(userInfo.sex)) {
            builder.append(getString(R.string.not_set));
        } else {
            builder.append(DeviceBusyChecker.getSexLabel(userInfo.sex));
        }
        builder.append(" ");
        if (TextUtils.isEmpty(userInfo.age)) {
            builder.append(getString(R.string.not_set));
        } else {
            builder.append(userInfo.age);
            builder.append(" ");
            builder.append(getString(R.string.year_old));
        }
        sexAgeView.setText(builder.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (3 == requestCode && RESULT_OK == resultCode) {
            refreshUserInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connector is released after the base teardown and nulled, so a later
        // initDeviceConnector would build a fresh one.
        releaseDeviceConnector();
    }

    @Override
    protected void exitActivity() {
        // Leaving the screen is refused while the device connector is still initializing.
        if(initializing){
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        super.exitActivity();
    }

    private void initDeviceConnector(){
        // The connector is created only once. Success and failure both clear initializing, and
        // side changes are ignored.
        if(null==deviceConnector) deviceConnector=new AudioTestController(this, null, new AudioTestController.DeviceConnectionCallback() {
            @Override
            public void onSuccess() {
                initializing=false;
            }

            @Override
            public void onFailure() {
                initializing=false;
            }

            @Override
            public void onSideChanged(EarSide side) {
            }
        });

        // If start() returns false, the flag stays false, so nothing is blocked and no callback is
        // needed to release the guards.
        initializing=deviceConnector.start();
    }

    private void releaseDeviceConnector(){
        if(null!=deviceConnector){
            deviceConnector.release();
            deviceConnector=null;
        }
    }
}
