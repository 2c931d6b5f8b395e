/*
 * Runs the settings screen, routing each menu tap to a confirm dialog, a server request through
 * the presenter, a device command or another screen. While the audio test controller is starting,
 * deviceBusy blocks taps and leaving the screen until a connection callback or event 226 clears
 * it. A factory reset gathers the stored factory result for each connected side, writes them to
 * the device and ends when event 247 arrives. The BF and scene entries first ask a connected side
 * for its status and arm a timeout message, and event 254 then decides whether to open the next
 * screen or refuse for low battery.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.Preferences;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.HapticSettings;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.BFSwitchDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.adjustment.TinnitusMaskingActivity;
import cn.sellavia.hxtws.ui.setting.mvp.presenter.SettingPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.view.SettingView;
import cn.sellavia.hxtws.ui.tab.SceneActivity;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.SetContentActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends MVPBaseActivity<SettingPresenter> implements SettingView {

    /**
     * One slot shared by all four confirm dialogs; each show method overwrites it, and
     * dismissConfirmDialog clears it so that onDestroy only closes the one still open.
     */
    private CommonDialog confirmDialog;

    /**
     * Progress dialog for a factory-parameter write, created for the first result written and
     * dropped when the reset finishes or the screen is destroyed.
     */
    private WriteParam2DeviceDialog writeParamDialog;

    private TextView hapticView;

    /**
     * Factory results to write, right side before left; cleared before each reset and again after
     * it finishes.
     */
    private List<VOAudiometryFinalResult> finalResults = new ArrayList<>();

    /**
     * Built lazily in initDevice and released in onDestroy.
     */
    private AudioTestController connector;

    /**
     * Set while factory parameters are being written, so that event 247 only finishes a reset this
     * screen started.
     */
    private boolean restoringFactory;

    /**
     * Pending status request: true for BF, false for scene, null when no answer is awaited, in
     * which case onBFSwitch ignores event 254.
     */
    private Boolean bfSwitch;

    /**
     * set from connector.start() and cleared by the connection callbacks or by event 226.
     */
    private boolean deviceBusy;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected int getTitleId() {
        return R.string.setting;
    }

    protected void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void exitActivity() {
        // Leaving while the controller is still starting is refused with a hint; the back action
        // only proceeds once deviceBusy is cleared.
        if (deviceBusy) {
            ToastUtil.show(R.string.initializing_device_and_wait);
        } else {
            super.exitActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the audiometrist password input
        if (requestCode == 5) {
            // A cancelled input leaves the screen as it is; only an OK result carries the entered
            // text in the "_CONTENT" extra.
            if (resultCode != RESULT_OK)
                return;

            String pwd = data.getStringExtra("_CONTENT");
            // Only an exact match with the fixed password opens the help/debug screen; any other
            // text, including null, shows an error toast.
            if (TextUtils.equals("<AUDIOMETRIST_PASSWORD>", pwd)) {
                openHelpDebug();
            }
            else {
                ToastUtil.show(R.string.input_audiometrists_pwd_error);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs are closed and the controller is released so none of them outlives the window,
        // and removing message 587342081 drops a pending protocol timeout so its toast cannot
        // appear after the screen is gone.
        dismissConfirmDialog();

        releaseDevice();

        dismissWriteDialog();

        HandlerHolder.getHandler().removeMessages(587342081);
    }

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);

        switch (event.eventType) {
            // writing parameters to the device finished
            case 247:
                onActionWriteParamsFinish();
                break;
            // device status answer, data tells whether the battery is low
            case 254:
                // The payload is cast to Boolean and unboxed when passed to onBFSwitch.
                onBFSwitch((Boolean) event.data);
                break;
            // device initialization ended
            case 226:
                // Ends the busy phase begun by connector.start(), independently of the connection
                // callbacks.
                deviceBusy = false;
                break;
        }
    }

    @Override
    protected void initView() {
        showToolbarLeft();

        // Each row gets its own listener instance, and all share the dispatch in
        // ItemClickListener; the unbind-WeChat row is wired in refreshWechatBinding instead, since
        // it is shown only when an id is bound.
        findView(R.id.tvHelpDebug).setOnClickListener(new ItemClickListener());
        findView(R.id.tvResetFactory).setOnClickListener(new ItemClickListener());
        findView(R.id.tvGo2BF).setOnClickListener(new ItemClickListener());
        findView(R.id.tvScene).setOnClickListener(new ItemClickListener());
        findView(R.id.tvTinnitusMasking).setOnClickListener(new ItemClickListener());
        findView(R.id.tvAboutUs).setOnClickListener(new ItemClickListener());
        findView(R.id.tvLogoff).setOnClickListener(new ItemClickListener());
        findView(R.id.tvLogout).setOnClickListener(new ItemClickListener());
        findView(R.id.tvUploadParam).setOnClickListener(new ItemClickListener());

        hapticView = findView(R.id.tvHapticFeedback);
        hapticView.setOnClickListener(new ItemClickListener());
        // Shows the stored haptic preference as the row's selected state when the screen opens.
        setHapticSelected(HapticSettings.isEnabled());

        refreshWechatBinding();

        // Starts the controller, which keeps deviceBusy set until it reports back.
        initDevice();
    }

    @Override
    public void onLogoffResult(MdlBaseHttpResp data) {
        // Code 0 means success and other codes are ignored here; on success the stored password
        // flag is reset before logging out.
        if (data.Code == 0) {
            Preferences.putBoolean("_PWD_HAS_BEEN_SET", false);
            DeviceBusyChecker.logout(this);
        }
    }

    @Override
    public void onUploadParamsResult(MdlBaseHttpResp data) {
        // Only success gives feedback; other codes produce no toast.
        if (data.Code == 0) {
            ToastUtil.show(R.string.handle_success);
        }
    }

    @Override
    public void onUnbindWechatResult(MdlBaseHttpResp<MdlLoginResponse> data) {
        if (data.Code == 0) {
            // Clearing the cached union id and then refreshing hides the unbind row, because
            // refreshWechatBinding shows it only for a non-empty id.
            MdlUserInfo info = MyApp.instance.getUserInfo();
            info.wx_unionid = "";
            Preferences.saveUserInfo(info);

            ToastUtil.show(R.string.handle_success);

            refreshWechatBinding();
        }
    }

    private class ItemClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            // Every tap is rejected while the controller is starting, so no dialog, request or
            // device command can begin during initialization.
            if (deviceBusy) {
                ToastUtil.show(R.string.initializing_device_and_wait);
                return;
            }

            switch (v.getId()) {
                case R.id.tvUnboundWechat: {
                    showUnbindWechatDialog();
                }
                break;
                case R.id.tvHapticFeedback: {
                    toggleHapticFeedback();
                }
                break;
                case R.id.tvHelpDebug: {
                    requestHelpDebug();
                }
                break;
                case R.id.tvResetFactory: {
                    showResetFactoryDialog();
                }
                break;
                case R.id.tvGo2BF: {
                    // true marks a BF request; the status answer in event 254 decides what opens.
                    startBfSwitch(true);
                }
                break;
                case R.id.tvScene: {
                    // false marks a scene request, handled by the same status check as BF.
                    startBfSwitch(false);
                }
                break;
                case R.id.tvTinnitusMasking: {
                    openTinnitusMasking();
                }
                break;
                case R.id.tvAboutUs: {
                    openAboutAndHelp();
                }
                break;
                case R.id.tvLogoff: {
                    showLogoffDialog();
                }
                break;
                case R.id.tvLogout: {
                    showLogoutDialog();
                }
                break;
                case R.id.tvUploadParam: {
                    uploadParams();
                }
                break;
            }
        }
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }

    @Override
    protected SettingPresenter createPresenter() {
        return new SettingPresenter(this);
    }

    private void initDevice() {
        if (connector == null) {
            // The controller is built once and reused if initDevice runs again; success and
            // failure both end the busy phase, and side changes are not acted on.
            connector = new AudioTestController(this, null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    deviceBusy = false;
                }

                @Override
                public void onFailure() {
                    deviceBusy = false;
                }

                @Override
                public void onSideChanged(EarSide earSide) {
                }
            });
        }

        // start() reports whether initialization is under way; a false result leaves every menu
        // action available at once.
        deviceBusy = connector.start();
    }

    private void logoff() {
        MdlUserInfo userInfo = MyApp.instance.getUserInfo();
        Map<String, Object> params = new HashMap<>();
        // The account is identified by the uid of the cached user info.
        params.put("id", userInfo.uid);
        presenter.logoff(params);
    }

    private void unbindWechat() {
        MdlUserInfo userInfo = MyApp.instance.getUserInfo();
        Map<String, Object> params = new HashMap<>();
        params.put("id", userInfo.uid);
        // Both the account uid and the currently bound union id go into the request.
        params.put("unionId", userInfo.wx_unionid);
        presenter.unbindWechat(params);
    }

    private void openScene() {
        // At least one connected side is required, otherwise only a toast shows; the extra marks
        // the scene screen as opened from settings.
        if (ConnectionState.isLeftConnected() || ConnectionState.isRightConnected()) {
            Intent it = new Intent(this, SceneActivity.class);
            it.putExtra("_FROM_SETTING", true);
            startActivity(it);
        } else {
            ToastUtil.show(R.string.device_no_connected);
        }
    }

    private void openHelpDebug() {
        Intent it = new Intent(this, HelpDebugActivity.class);
        startActivity(it);
    }

    private void openAboutAndHelp() {
        Intent it = new Intent(this, AboutAndHelpActivity.class);
        startActivity(it);
    }

    private void showResetFactoryDialog() {
        // Repeats the busy check made by the click listener.
        if (deviceBusy) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }

        // Confirm closes the dialog and then starts resetFactory; cancel only closes it.
        confirmDialog = new CommonDialog(this, ResUtil.getString(R.string.reset_factory), ResUtil.getString(R.string.reset_factory_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dismissConfirmDialog();
                resetFactory();
            }

            @Override
            public void onCancel() {
                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
    }

    private void showUnbindWechatDialog() {
        confirmDialog = new CommonDialog(this, ResUtil.getString(R.string.unbound_wechat), ResUtil.getString(R.string.unbound_wechat_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dismissConfirmDialog();
                unbindWechat();
            }

            @Override
            public void onCancel() {
                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
    }

    private void showLogoffDialog() {
        confirmDialog = new CommonDialog(this, ResUtil.getString(R.string.logoff), ResUtil.getString(R.string.logoff_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dismissConfirmDialog();
                logoff();
            }

            @Override
            public void onCancel() {
                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
    }

    private void showLogoutDialog() {
        // No title, only the notice text; confirm logs out at once without a server call, while
        // logoff waits for the presenter's reply first.
        confirmDialog = new CommonDialog(this, "", ResUtil.getString(R.string.logout_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dismissConfirmDialog();
                DeviceBusyChecker.logout(SettingActivity.this);
            }

            @Override
            public void onCancel() {
                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        // Does nothing when no dialog exists; the field is nulled even if the dialog was already
        // hidden.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing())
                confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private void writeRecoveryParams() {
        // Set before any command is sent, so a 247 event arriving during the writes is taken as
        // the end of this reset.
        restoringFactory = true;

        for (int i = 0; i < finalResults.size(); i++) {
            VOAudiometryFinalResult res = finalResults.get(i);
            // Example: with both sides connected, finalResults holds right then left; index 0
            // (right) opens the progress dialog, and index 1 (left) is prepared with prepareWrite
            // before its parameters are written.
            if (i == 0) {
                dismissWriteDialog();
                writeParamDialog = new WriteParam2DeviceDialog(this, res.side, 29);
                writeParamDialog.show();
            }
            else {
                DeviceCommands.prepareWrite(res.side);
            }

            DeviceCommands.writeParams(res.side, res);
        }
    }

    private void dismissWriteDialog() {
        if (writeParamDialog != null) {
            if (writeParamDialog.isShowing()) {
                writeParamDialog.dismiss();
            }
            writeParamDialog = null;
        }
    }

    private void onActionWriteParamsFinish() {
        // Write completions outside a reset are ignored.
        if (restoringFactory) {
            onFactoryResetDone();
        }
    }

    private void onBFSwitch(boolean lowBattery) {
        // A status answer with no pending request, or one arriving after the request was handled,
        // is dropped.
        if (bfSwitch == null)
            return;

        // Both branches cancel the pending timeout and clear bfSwitch, so a second 254 event does
        // nothing. Example: after tapping tvGo2BF (bfSwitch true) with lowBattery false,
        // BFSwitchDialog opens; with lowBattery true only the low-battery toast shows.
        if (!lowBattery) {
            if (bfSwitch) {
                BFSwitchDialog dialog = new BFSwitchDialog(this);
                dialog.show();
            }
            else {
                openScene();
            }
            HandlerHolder.getHandler().removeMessages(587342081);
            bfSwitch = null;
        }
        else {
            HandlerHolder.getHandler().removeMessages(587342081);
            bfSwitch = null;
            ToastUtil.show(R.string.low_battery_no_do);
        }
    }

    private void toggleHapticFeedback() {
        // Flips the stored preference and mirrors the new value in the row's selected state.
        boolean enabled = !HapticSettings.isEnabled();
        HapticSettings.setEnabled(enabled);

        setHapticSelected(enabled);
    }

    private void setHapticSelected(boolean selected) {
        hapticView.setSelected(selected);
    }

    private void refreshWechatBinding() {
        TextView tvUnboundWechat = findView(R.id.tvUnboundWechat);
        MdlUserInfo userInfo = MyApp.instance.getUserInfo();
        // An empty union id hides the row and removes its listener; a bound id shows it with a new
        // listener.
        if (TextUtils.isEmpty(userInfo.wx_unionid)) {
            tvUnboundWechat.setVisibility(View.GONE);
            tvUnboundWechat.setOnClickListener(null);
        }
        else {
            tvUnboundWechat.setVisibility(View.VISIBLE);
            tvUnboundWechat.setOnClickListener(new ItemClickListener());
        }
    }

    private void requestHelpDebug() {
        if (TextUtils.equals("tecent", "qc")) {
            openHelpDebug();
        }
        else {
            // Opens a generic text-input screen titled for the audiometrist password; the entry
            // comes back under request code 5 in onActivityResult.
            Intent it = new Intent(this, SetContentActivity.class);
            it.putExtra("_TITLE", ResUtil.getString(R.string.input_audiometrists_pwd));
            it.putExtra("_LABEL", ResUtil.getString(R.string.pwd));
            startActivityForResult(it, 5);
        }
    }

    private void uploadParams() {
        // Upload needs at least one connected side; the request itself is made by the presenter.
        if (ConnectionState.isLeftConnected() || ConnectionState.isRightConnected()) {
            presenter.uploadParams();
        } else {
            ToastUtil.show(R.string.device_no_connected);
        }
    }

    private void startBfSwitch(boolean bf) {
        // The timeout is armed before the request goes out. The right side is asked first and the
        // left only when the right is disconnected; with neither connected no request is sent, yet
        // bfSwitch is still set and the timeout stays pending.
        startProtocolTimeout();

        if (ConnectionState.isRightConnected()) {
            DeviceCommands.requestStatus(EarSide.Right);
        } else if (ConnectionState.isLeftConnected()) {
            DeviceCommands.requestStatus(EarSide.Left);
        }

        bfSwitch = bf;
    }

    private void openTinnitusMasking() {
        if (ConnectionState.isLeftConnected() || ConnectionState.isRightConnected()) {
            Intent it = new Intent(this, TinnitusMaskingActivity.class);
            startActivity(it);
        } else {
            ToastUtil.show(R.string.device_no_connected);
        }
    }

    private void onFactoryResetDone() {
        // Cleared first so later write completions are not treated as part of this reset.
        restoringFactory = false;

        ToastUtil.log("写入恢复出厂参数完成了。。。");
        ToastUtil.show(R.string.handle_success);

        // The session reset and clearing the results end the reset, and the progress dialog is
        // closed last.
        SessionManager.reset();

        finalResults.clear();

        dismissWriteDialog();
    }

    private void releaseDevice() {
        if (connector != null) {
            connector.release();
            // Nulled so a later initDevice builds a new controller.
            connector = null;
        }
    }

    private void resetFactory() {
        // Connection state is read once here; both flags decide which sides get a factory result.
        boolean left = ConnectionState.isLeftConnected();
        boolean right = ConnectionState.isRightConnected();
        if (!left && !right) {
            ToastUtil.show(R.string.disconnected);
            return;
        }

        finalResults.clear();

        // Sides with no stored factory result are skipped; if none remain, nothing is written and
        // no dialog appears.
        if (right) {
            VOAudiometryFinalResult r = presenter.getFactoryResult(EarSide.Right);
            if (r != null) {
                finalResults.add(r);
            }
        }

        if (left) {
            VOAudiometryFinalResult r = presenter.getFactoryResult(EarSide.Left);
            if (r != null) {
                finalResults.add(r);
            }
        }

        if (!finalResults.isEmpty()) {
            writeRecoveryParams();
        }
    }

    // shows a hint when the device does not answer within 6 seconds
    private void startProtocolTimeout() {
        // Removing any earlier message first keeps a single timeout pending, so repeated taps
        // restart the 6000 ms window instead of stacking toasts.
        HandlerHolder.getHandler().removeMessages(587342081);
        Message msg = HandlerHolder.getHandler().obtainMessage();
        msg.what = 587342081;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(R.string.not_support_protocol);
            }
        };
        HandlerHolder.getHandler().sendMessageDelayed(msg, 6000);
    }
}
