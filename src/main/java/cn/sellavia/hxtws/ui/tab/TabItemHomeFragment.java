/*
 * Runs the home tab of a hearing-device app. It keeps a left-ear and a right-ear child panel in a
 * connected or disconnected state, and switches the connect button and bottom panel between two
 * layouts. Event-bus messages drive those changes. A scene click starts an AudioTestController; on
 * success it asks one ear for status, arms a 6-second fallback message and stores a pending flag
 * that event 254 later answers. leftShown, rightShown, pendingScene and connectedTipDialog are
 * shared between the event handler and the show methods. tabActivity is assigned only in
 * onActivityCreated, and onDestroy tears down the receiver, the controller and the queued message.
 */
package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.Preferences;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ConnectedTipDialog;
import cn.sellavia.hxtws.ui.MineActivity;
import cn.sellavia.hxtws.ui.UseCourseActivity;
import cn.sellavia.hxtws.ui.setting.QcActivity;

import com.sandy.guoguo.babylib.ui.BaseFragment;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;

public class TabItemHomeFragment extends BaseFragment {

    /**
     * Cast from the host in onActivityCreated. Its public intentData field decides whether a
     * connection jumps straight to the audiometry tab, and it is reset to -1 after any jump.
     */
    private TabActivity tabActivity;
    private Button connectButton;
    private BondStateReceiver bondStateReceiver;
    /**
     * Display width in pixels, read in initView. The connect button's width is derived from it in
     * both layouts.
     */
    private int screenWidth;
    private LinearLayout bottomLayout;
    private ConnectedTipDialog connectedTipDialog;

    // 左右耳是否显示已连接界面
    private boolean leftShown;
    private boolean rightShown;
    /**
     * Built anew on each scene click; cancelConnectTask releases it and sets it back to null.
     */
    private AudioTestController connectTask;
    private boolean qcPending;
    /**
     * Boxed on purpose so it can hold three states: null means nothing is waiting, while true or
     * false holds the firstConnect flag of the last successful connection task.
     */
    private Boolean pendingScene;
    /**
     * Resetting intentData to -1 before the jump keeps showConnectedTip from also taking its own
     * auto-jump branch on a later connected event.
     */
    private ConnectedTipDialog.ConnectedListener connectedTipListener = new ConnectedTipDialog.ConnectedListener() {
        @Override
        public void connected() {
            /**
             * 测听弹框确认后，之后不在显示
             */
            if (!Preferences.getBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY")) {
                Preferences.putBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY", true);
                tabActivity.intentData = -1;
                goToAudiometry();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_item_home;
    }

    @Override
    protected int getTitleResId() {
        return R.string.tab_item_home;
    }

    @Override
    protected void initData() {

    }

    /**
     * The label picks the action. Only showDisconnectedLayout sets connect_aid, so a tap in that
     * layout asks the host to connect, and any other label, such as disconnect_aid, disconnects.
     * The text is trimmed before the compare.
     */
    private void handleConnectClick() {
        String text = connectButton.getText().toString().trim();
        if (TextUtils.equals(text, ResUtil.getString(R.string.connect_aid))) {
            tabActivity.startConnect();
            return;
        }

        ConnectionState.disconnect();
    }

    private void openQcActivity() {
        startActivity(new Intent(getContext(), QcActivity.class));
    }

    /**
     * Passes false, which still counts as waiting once stored in pendingScene, because
     * showPendingScene tests only for null.
     */
    private void onSceneClick() {
        startConnectTask(false);
    }

    private void openMine() {
        startActivity(new Intent(getContext(), MineActivity.class));
    }

    private void openCourse() {
        startActivity(new Intent(getContext(), UseCourseActivity.class));
    }

    /**
     * The tab switches only if at least one ear is connected; otherwise a toast is shown and the
     * current tab stays.
     */
    private void goToAudiometry() {
        if (ConnectionState.isLeftConnected() || ConnectionState.isRightConnected()) {
            tabActivity.selectTab(R.id.rbAudiometry);
        } else {
            ToastUtil.show(R.string.device_no_connected);
        }
    }

    public static TabItemHomeFragment newInstance() {
        return new TabItemHomeFragment();
    }

    /**
     * A null pendingScene means no confirm is waiting, so a late or repeated 254 event does
     * nothing. The field is cleared before either branch, so each confirm gets one answer.
     */
    private void showPendingScene(boolean broken) {
        if (null == pendingScene) {
            return;
        }

        // Removing message 1050882 stops the "protocol not supported" toast from following an
        // answer.
        HandlerHolder.getHandler().removeMessages(1050882);
        pendingScene = null;
        if (broken) {
            ToastUtil.show(R.string.low_battery_no_do);
        } else {
            startActivity(new Intent(getContext(), SceneActivity.class));
        }
    }

    /**
     * Each ear panel is switched only if that ear is connected, and the show methods skip repeats,
     * so calling this on every 243 event does not rebuild a panel that already shows connected.
     */
    private boolean showConnectedLayout() {
        if (ConnectionState.isLeftConnected()) {
            showLeftConnected();
        }

        if (ConnectionState.isRightConnected()) {
            showRightConnected();
        }

        bottomLayout.setVisibility(View.VISIBLE);

        // 按钮背景色置为设计图的灰
        int black = ResUtil.getColor(R.color.black);
        // Example: on a 1080 px screen with dp_10 at 30 px, the button spans 1080 - 2 * 30 = 1020
        // px.
        int buttonWidth = screenWidth - ResUtil.getDimensionPixelSize(R.dimen.dp_10) * 2;
        connectButton.setBackgroundResource(R.drawable.dr_bg_btn_gray);
        connectButton.setText(R.string.disconnect_aid);
        connectButton.setTextColor(black);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        lp.width = buttonWidth;
        return true;
    }

    /**
     * Both panels are replaced without checking the flags. The red button gets the connect_aid
     * label that handleConnectClick compares against.
     */
    private void showDisconnectedLayout() {
        showLeftDisconnected();
        showRightDisconnected();
        bottomLayout.setVisibility(View.GONE);
        int white = ResUtil.getColor(R.color.white);
        connectButton.setTextColor(white);
        connectButton.setBackgroundResource(R.drawable.dr_bg_btn_red_1);
        connectButton.setText(R.string.connect_aid);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        // Example: a 1080 px screen gives (int) (1080 * 0.55) = 594 px.
        lp.width = (int) (screenWidth * 0.55f);
    }

    /**
     * Removing any queued message with the same what first keeps a single fallback pending. If
     * showPendingScene does not remove it within 6000 ms, the Runnable carried in msg.obj
     * dismisses the loading indicator and shows the unsupported-protocol toast.
     */
    private void scheduleProtocolNotSupported() {
        HandlerHolder.getHandler().removeMessages(1050882);
        Message msg = HandlerHolder.getHandler().obtainMessage();
        msg.what = 1050882;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                ToastUtil.dismissLoading(getActivity());

                ToastUtil.show(R.string.not_support_protocol);
            }
        };
        HandlerHolder.getHandler().sendMessageDelayed(msg, 6000L);
    }

    /**
     * Each toolbar view gets its own HomeClickListener, which dispatches by view id, so the left
     * text opens the Mine screen and the right one opens the course screen.
     */
    private void setupToolbar() {
        TextView toolbarLeft = findView(R.id.toolbarLeft);
        toolbarLeft.setVisibility(View.VISIBLE);
        toolbarLeft.setText(R.string.mine);
        toolbarLeft.setOnClickListener(new HomeClickListener());
        toolbarLeft.setTextColor(ResUtil.getColorStateList(R.color.dc_text_action_black));
        ResUtil.setDrawables(toolbarLeft, 0, 0, 0, 0);

        TextView toolbarRight = findView(R.id.toolbarRight);
        toolbarRight.setVisibility(View.VISIBLE);
        toolbarRight.setText(R.string.course);
        toolbarRight.setTextSize(ResUtil.getFontSize(R.dimen.font_20));
        toolbarRight.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        toolbarRight.setTextColor(ResUtil.getColorStateList(R.color.dc_text_action_black));
        toolbarRight.setOnClickListener(new HomeClickListener());
    }

    /**
     * Besides the two framework constants, two actions are added by raw string. The receiver is
     * stored so that unregisterBluetoothReceiver can remove it in onDestroy.
     */
    private void registerBluetoothReceiver() {
        // Register the BroadcastReceiver
        bondStateReceiver = new BondStateReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // handle pin request
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
        filter.addAction("android.bluetooth.device.action.CONNECTION_ACCESS_REQUEST");
        // Priority affects only the order among receivers of ordered broadcasts, such as the
        // pairing request.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        getContext().registerReceiver(bondStateReceiver, filter);
    }

    /**
     * Synchronized on the fragment, like onEventBusMessage, so the leftShown check and set cannot
     * interleave. With the flag already true, no transaction is made. commitAllowingStateLoss lets
     * the replace run after state is saved, at the risk of losing it on restore.
     */
    private synchronized void showLeftConnected() {
        if (leftShown) {
            return;
        }

        leftShown = true;
        getChildFragmentManager().beginTransaction().replace(R.id.viewLeft, DeviceConnectedFragment.create(EarSide.Left)).commitAllowingStateLoss();
    }

    /**
     * No flag check here: the disconnected panel is always recreated and the flag cleared, so the
     * next connected event rebuilds the connected panel.
     */
    private synchronized void showLeftDisconnected() {
        leftShown = false;
        getChildFragmentManager().beginTransaction().replace(R.id.viewLeft, DeviceDisconnectedFragment.create(EarSide.Left)).commitAllowingStateLoss();
    }

    private synchronized void showRightConnected() {
        if (rightShown) {
            return;
        }

        rightShown = true;
        getChildFragmentManager().beginTransaction().replace(R.id.viewRight, DeviceConnectedFragment.create(EarSide.Right)).commitAllowingStateLoss();
    }

    /**
     * Same as the left-ear variant, but for the viewRight container and rightShown.
     */
    private synchronized void showRightDisconnected() {
        rightShown = false;
        getChildFragmentManager().beginTransaction().replace(R.id.viewRight, DeviceDisconnectedFragment.create(EarSide.Right)).commitAllowingStateLoss();
    }

    /**
     * Synchronized and guarded by a showing dialog, so a repeated connected event never stacks
     * a second tip.
     */
    private synchronized void showConnectedTip() {
        if (connectedTipDialog != null && connectedTipDialog.isShowing()) return;

        String message;
        // intentData decides the auto-jump. Any value above -1 qualifies when both ears are
        // connected, 0 only when the left ear is connected alone, and 1 only when the right ear
        // is. Example: intentData 1 with only the left ear connected falls through to the tip
        // dialog.
        boolean alerted = Preferences.getBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY");
        if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            // 左右耳都连接成功
            message = ResUtil.getString(R.string.congratulation_tip_both_connected);
            if (tabActivity.intentData > -1 && !alerted) {
                dismissConnectedTip();
                Preferences.putBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY", true);
                tabActivity.intentData = -1;
                goToAudiometry();
                return;
            }
        } else if (ConnectionState.isLeftConnected()) {
            // 左耳连接成功
            message = ResUtil.getString(R.string.congratulation_tip_left_connected);
            if (tabActivity.intentData == 0 && !alerted) {
                dismissConnectedTip();
                Preferences.putBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY", true);
                tabActivity.intentData = -1;
                goToAudiometry();
                return;
            }
        } else {
            // 右耳连接成功
            message = ResUtil.getString(R.string.congratulation_tip_right_connected);
            if (tabActivity.intentData == 1 && !alerted) {
                dismissConnectedTip();
                Preferences.putBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY", true);
                tabActivity.intentData = -1;
                goToAudiometry();
                return;
            }
        }

        // Clearing the old reference first means the field holds only the newest dialog, which the
        // guard at the top then checks.
        dismissConnectedTip();
        connectedTipDialog = new ConnectedTipDialog(getActivity(), message, connectedTipListener);
        connectedTipDialog.show();
    }


    /**
     * After release the field is null, so a second call does nothing.
     */
    private void cancelConnectTask() {
        if (connectTask != null) {
            connectTask.release();
            connectTask = null;
        }
    }

    /**
     * onSuccess prefers the right ear for the status request and asks the left ear only if the
     * right one is not connected. onFailure leaves pendingScene as it was, so no new answer is
     * armed.
     */
    private void startConnectTask(final boolean firstConnect) {
        connectTask = new AudioTestController(getActivity(), null, new AudioTestController.DeviceConnectionCallback() {
            @Override
            public void onSuccess() {
                qcPending = false;
                // Armed before the status request, so the fallback is already queued when an
                // answer can arrive and remove it.
                scheduleProtocolNotSupported();
                if (ConnectionState.isRightConnected()) {
                    DeviceCommands.requestStatus(EarSide.Right);
                } else if (ConnectionState.isLeftConnected()) {
                    DeviceCommands.requestStatus(EarSide.Left);
                }
                pendingScene = firstConnect;
            }

            @Override
            public void onFailure() {
                qcPending = false;
            }

            @Override
            public void onSideChanged(EarSide side) {
            }
        });
        connectTask.start();
    }

    /**
     * The dialog is dismissed only while it shows, but the reference is cleared in either case, so
     * a dismissed dialog is never reused.
     */
    private void dismissConnectedTip() {
        Dialog dialog = connectedTipDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                connectedTipDialog.dismiss();
            }
            connectedTipDialog = null;
        }
    }

    /**
     * The null guard matters because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unregisterBluetoothReceiver() {
        if (bondStateReceiver != null) {
            getContext().unregisterReceiver(bondStateReceiver);
            bondStateReceiver = null;
        }
    }

    /**
     * Both panels start disconnected and the bottom panel starts hidden. The connected layout
     * appears only after a 243 event.
     */
    @Override
    protected void initView(View rootView) {
        setupToolbar();
        ToastUtil.log("---------home");
        showLeftDisconnected();
        showRightDisconnected();

        registerBluetoothReceiver();

        screenWidth = StringUtils.getDisplayMetrics(getActivity()).widthPixels;

        connectButton = findView(R.id.btnGo2Connect);
        connectButton.setOnClickListener(new HomeClickListener());

        bottomLayout = findView(R.id.llBottom);
        bottomLayout.setVisibility(View.GONE);

        // 场景设置
        View scene = findView(R.id.tvScene);
        scene.setOnClickListener(new HomeClickListener());

        // 质控中心
        TextView clinic = findView(R.id.tvGo2QcMode);
        if (TextUtils.equals("tecent", "qc")) {
            clinic.setVisibility(View.VISIBLE);
            clinic.setOnClickListener(new HomeClickListener());
        } else {
            clinic.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if another activity hosts this fragment.
        tabActivity = (TabActivity) getActivity();
    }

    /**
     * Removing the fallback message keeps its Runnable from showing a toast after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissConnectedTip();
        unregisterBluetoothReceiver();

        cancelConnectTask();

        HandlerHolder.getHandler().removeMessages(1050882);
    }

    @Override
    public synchronized void onEventBusMessage(MdlEventBus eventBus) {
        super.onEventBusMessage(eventBus);

        switch (eventBus.eventType) {
            case 254: {
                // data must be a non-null Boolean; unboxing null here would throw
                // NullPointerException.
                showPendingScene((Boolean) eventBus.data);
                break;
            }

            case 253: {
                EarSide side = (EarSide) eventBus.data;
                ToastUtil.log("收到设备上线:%s", side);
                if (side == EarSide.Left) {
                    showLeftConnected();
                } else if (side == EarSide.Right) {
                    showRightConnected();
                }
                break;
            }

            case 252: {
                EarSide side = (EarSide) eventBus.data;
                ToastUtil.log("收到设备离线:%s", side);
                // A disconnect event changes a panel only if that panel shows connected. A Left
                // event with leftShown false fails the second test too and does nothing.
                if (side == EarSide.Left && leftShown) {
                    showLeftDisconnected();
                } else if (side == EarSide.Right && rightShown) {
                    showRightDisconnected();
                    DeviceBusyChecker.logWarning("右耳掉线了？？？？这个值得注意...");
                }
                break;
            }

            // Rebuilds the connected layout before the tip, so the tip or auto-jump sees the
            // current connection flags.
            case 243: {
                showConnectedLayout();
                showConnectedTip();
                break;
            }

            // Restores the full disconnected layout, including the button and bottom panel.
            case 226:
                showDisconnectedLayout();
                dismissConnectedTip();
                break;

            // Resets only the two ear panels and the tip; the button and bottom panel keep their
            // current layout.
            case 208:
                showLeftDisconnected();
                showRightDisconnected();
                dismissConnectedTip();
                break;

            default:
                break;
        }
    }

    /**
     * Bond-state changes are only logged. A pairing request posts event 244 before logging.
     */
    private class BondStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Missing extras default to 0, which matches none of the BOND_ constants, so the
                // switch logs nothing and only the summary line runs.
                final int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                final int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                switch (currentState) {
                    case BluetoothDevice.BOND_NONE:
                        ToastUtil.log("[%s][%s]未绑定...", device.getName(), device.getAddress());
                        break;

                    case BluetoothDevice.BOND_BONDING:
                        ToastUtil.log("[%s][%s]正在绑定...", device.getName(), device.getAddress());
                        break;

                    case BluetoothDevice.BOND_BONDED:
                        ToastUtil.log("[%s][%s]已绑定...", device.getName(), device.getAddress());
                        break;
                }

                ToastUtil.log("[%s]绑定状态 上个状态:%s 当前状态:%s", device.getAddress(), previousState, currentState);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                EventBusPoster.post(new MdlEventBus(244));
                ToastUtil.log("收到[%s][%s]绑定请求...，参数:%s", device.getName(), device.getAddress(), intent.getExtras().toString());
            }
        }
    }

    /**
     * Any view id not listed is ignored.
     */
    private class HomeClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int resId = v.getId();

            if (resId == R.id.toolbarLeft) {
                openMine();
            } else if (resId == R.id.toolbarRight) {
                openCourse();
            }  else if (resId == R.id.btnGo2Connect) {
                handleConnectClick();
            } else if (resId == R.id.tvScene) {
                onSceneClick();
            } else if (resId == R.id.tvGo2QcMode) {
                openQcActivity();
            }
        }
    }
}
