/*
 * Menu screen that opens the debug and test screens and toggles the app debug mode. Most entries
 * first require at least one connected ear; static audiometry also checks that the device is not
 * busy and asks for a side when both ears are connected. The IEC entry sends enterIecMode to every
 * connected side and shows a WriteParam2DeviceDialog, which closes when event 247 arrives while
 * recLoadingDialog is set. The debug mode toggle first requests storage permission with code 102,
 * and the mode is flipped in onPermissionGranted.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.Manifest;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.HapticSettings;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.PermissionHelper;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.SelectSideDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;

import com.sandy.guoguo.babylib.ui.BaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.List;

public class HelpDebugActivity extends BaseActivity {
    /**
     * Connected sides for the current IEC request, right before left. It is cleared when a request
     * starts and when it completes.
     */
    private List<EarSide> sideList = new ArrayList<>();
    private WriteParam2DeviceDialog loadingDialog;
    /**
     * Set only while an IEC mode write started here is pending, and cleared by
     * handleIECModeWriteCompleted().
     */
    private boolean recLoadingDialog;

    /**
     * Closes the dialog if it is showing and drops the reference so a new one can be created. It
     * does not change recLoadingDialog.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    private TextView tvAppDebugModeTextView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help_debug;
    }

    @Override
    protected int getTitleResId() {
        return R.string.help_debug;
    }

    protected void showToolbarLeft() {
        View toolbar = findView(R.id.toolbarLeft);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Every menu row shares the same kind of click listener, and the debug mode row shows the
     * saved setting as its selected state.
     */
    @Override
    protected void initView() {
        showToolbarLeft();

        findView(R.id.tvEngineerDebug).setOnClickListener(new MenuClickListener());
        findView(R.id.tvUserDebug).setOnClickListener(new MenuClickListener());
        findView(R.id.tvStaticAudiometry).setOnClickListener(new MenuClickListener());
        findView(R.id.tvIECMode).setOnClickListener(new MenuClickListener());
        findView(R.id.tvQcMode).setOnClickListener(new MenuClickListener());

        tvAppDebugModeTextView = findView(R.id.tvAppDebugMode);
        tvAppDebugModeTextView.setOnClickListener(new MenuClickListener());
        updateAppDebugState(HapticSettings.isAppDebugMode());

        findView(R.id.tvCmdDebug).setOnClickListener(new MenuClickListener());
        findView(R.id.tvCustomerAudiometry).setOnClickListener(new MenuClickListener());
        findView(R.id.tvPeriodScene).setOnClickListener(new MenuClickListener());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still open when the screen is destroyed.
        dismissLoadingDialog();
    }

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);

        // Event 247 is ignored unless an IEC write started here is pending.
        switch (event.eventType) {
            case 247: {
                if (!recLoadingDialog) {
                    break;
                }
                handleIECModeWriteCompleted();
            }
            break;
        }
    }

    private class MenuClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                // The mode is not toggled here; it is toggled once the storage permission callback
                // reports a grant.
                case R.id.tvAppDebugMode: {
                    requestStoragePermission();
                }
                break;
                case R.id.tvCmdDebug:
                    openCmdDebug();
                    break;
                case R.id.tvCustomerAudiometry:
                    openCustomAudiometry();
                    break;
                case R.id.tvEngineerDebug:
                    openEngineerDebug();
                    break;
                case R.id.tvIECMode:
                    openIecMode();
                    break;
                case R.id.tvPeriodScene:
                    openPeriodScene();
                    break;
                case R.id.tvQcMode:
                    openQcMode();
                    break;
                case R.id.tvStaticAudiometry:
                    openStaticAudiometryCheck();
                    break;
                case R.id.tvUserDebug:
                    openUserDebug();
                    break;
            }
        }
    }

    private void requestStoragePermission() {
        // Request code 102 must match the case handled in onPermissionGranted.
        PermissionHelper.requestPermissions(this, 102, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // 请求动态权限的回调
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // Each grant with code 102 flips the debug mode once.
        switch (requestCode) {
            case 102: {
                // 请求SD卡读写权限回调
                toggleAppDebugMode();
            }
            break;
        }
    }

    private void toggleAppDebugMode() {
        // Reads the saved mode, stores its opposite and shows the new state on the menu row.
        boolean debugModeOn = !HapticSettings.isAppDebugMode();
        HapticSettings.setAppDebugMode(debugModeOn);
        updateAppDebugState(debugModeOn);
    }

    private void updateAppDebugState(boolean debugModeOn) {
        tvAppDebugModeTextView.setSelected(debugModeOn);
    }

    /**
     * Checks run in order: a connection, then whether the device is busy, then which side to use.
     */
    private void openStaticAudiometryCheck() {
        final boolean left = ConnectionState.isLeftConnected();
        final boolean right = ConnectionState.isRightConnected();
        if (!left && !right) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }

        if(DeviceBusyChecker.isBusy(this)) {
            ToastUtil.show(R.string.device_busy_can_not_audiometry);
            return;
        }

        // With both ears connected the user picks the side in a dialog; with one ear connected
        // that side opens directly.
        if (left && right) {
            SelectSideDialog.SideSelectListener sideSelectListener = new SelectSideDialog.SideSelectListener() {
                @Override
                public void onSideSelected(EarSide side) {
                    openStaticAudiometry(side);
                }
            };
            SelectSideDialog dialog = new SelectSideDialog(this, sideSelectListener);
            dialog.show();
        } else if (left) {
            openStaticAudiometry(EarSide.Left);
        } else {
            openStaticAudiometry(EarSide.Right);
        }
    }

    private void openStaticAudiometry(EarSide side) {
        Intent intent = new Intent(this, StaticAudiometryActivity.class);
        // The side travels as a Parcelable extra, and the screen is started with request code 3.
        intent.putExtra("_HANDLE_POSITION", (Parcelable) side);
        startActivityForResult(intent, 3);
    }

    private void openCustomAudiometry() {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }

        startActivity(new Intent(this, CustomAudiometryActivity.class));
    }

    private void openQcMode() {
        startActivity(new Intent(this, QcActivity.class));
    }

    private void openIecMode() {
        // The list is rebuilt on each call, with right added before left, so with both ears
        // connected the right side gets the progress dialog.
        sideList.clear();
        boolean right = ConnectionState.isRightConnected();
        boolean left = ConnectionState.isLeftConnected();

        if (right) {
            sideList.add(EarSide.Right);
        }
        if (left) {
            sideList.add(EarSide.Left);
        }

        // With no ear connected it returns silently: no toast, and the flag is not changed.
        if (sideList.isEmpty()) {
            return;
        }

        // The flag is set before any command goes out, so a 247 that arrives early is still
        // handled.
        recLoadingDialog = true;
        // the progress dialog is only shown for the first side
        for (int i = 0; i < sideList.size(); i++) {
            EarSide side = sideList.get(i);
            if (i == 0) {
                dismissLoadingDialog();
                loadingDialog = new WriteParam2DeviceDialog(this, side, 9);
                loadingDialog.show();
            } else {
                // Only sides after the first get prepareWrite before enterIecMode. With both ears
                // connected: Right gets the dialog and enterIecMode, then Left gets prepareWrite
                // and enterIecMode.
                DeviceCommands.prepareWrite(side);
            }
            DeviceCommands.enterIecMode(side);
        }
    }

    /**
     * Runs on the first event 247 after the request. Clearing the flag first means any later 247
     * is ignored, and the list and dialog are then cleared.
     */
    private void handleIECModeWriteCompleted() {
        recLoadingDialog = false;
        ToastUtil.log("写入HelpDebug参数完成了。。。");
        ToastUtil.show(R.string.handle_success);

        sideList.clear();
        dismissLoadingDialog();
    }

    private void openEngineerDebug() {
        // The same connection guard is used before each debug screen opens: with no ear connected,
        // a toast is shown and nothing opens.
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }

        startActivity(new Intent(this, EngineerDebugActivity.class));
    }

    private void openUserDebug() {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        startActivity(new Intent(this, UserDebugActivity.class));
    }

    private void openCmdDebug() {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        startActivity(new Intent(this, CmdDebugActivity.class));
    }

    private void openPeriodScene() {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        startActivity(new Intent(this, PeriodSceneActivity.class));
    }


}
