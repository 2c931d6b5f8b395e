/*
 * Base for MVP activities that use the hearing aids over Bluetooth: it starts the BLE service,
 * requests runtime permissions and passes scan and connection events to subclass hooks. A scan
 * needs three things that arrive separately: granted permission, the service announcing itself
 * with event 227, and location turned on. Both the permission callback and event 227 retry
 * startScanIfReady when a subclass has set scanRequested, so whichever arrives last starts the
 * scan. A broadcast receiver follows the adapter state and restarts the service when Bluetooth
 * comes on.
 */
package cn.sellavia.hxtws.ui.common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.PermissionHelper;

import hearing.device.sdk.util.ConnectionState;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlScanNewDevice;
import cn.sellavia.hxtws.service.Api18Service;
import cn.sellavia.hxtws.service.BaseBleService;

import com.sandy.guoguo.babylib.dialogs.GifDialog;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

/**
 * MVP类型的所有Activity的基类，该具体Activity类主要处理蓝牙的连接问题
 *
 */
public abstract class MVPBaseHandleBLEActivity<MVP_P extends BasePresenter<? extends BaseView, ? extends BaseModel>> extends MVPBaseActivity<MVP_P> {
    /**
     * Scan readiness flags: permissionGranted is set by the permission callback, serviceReady by
     * event 227, and scanRequested only by subclasses.
     */
    protected boolean permissionGranted, scanRequested, serviceReady;
    private BluetoothStateReceiver stateReceiver;
    private GifDialog tipDialog;

    protected void showConnectingTip() {
        ToastUtil.showLoading(this, R.string.connecting);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        // Prompts for location here; startScanIfReady still checks it again before scanning.
        if (!StringUtils.isLocationOn(this)) showLocationDialog();
        if (scanRequested && !ConnectionState.isBusy()) startScanIfReady();
    }

    public void startScanIfReady() {
        ToastUtil.log("MVP搜索前，isPermissionOk:%s isServiceOk:%s HomeService.ME != null:%s", permissionGranted, serviceReady, BaseBleService.instance != null);
        // Any missing condition ends the call with a toast. ensureReady is called only when the
        // service is not ready or the link is busy.
        if (!permissionGranted || !serviceReady || ConnectionState.isBusy()) {
            ToastUtil.show(R.string.ble_can_work_notice);
            if (!serviceReady || ConnectionState.isBusy()) ConnectionState.ensureReady(this);
            return;
        }
        if (!StringUtils.isLocationOn(this)) {
            showLocationDialog();
            return;
        }
        // A scan already running is left alone, so repeated calls do not restart it.
        if (BaseBleService.instance.scanning) {
            ToastUtil.log("已经在扫描了");
            return;
        }
        // The subclass hook runs before the service is told to scan.
        onScanStart();
        BaseBleService.instance.prepareScan();
        BaseBleService.instance.setScanning(true);
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        ToastUtil.show(R.string.refuse_location_permission);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ToastUtil.log("MVPBaseHandleBLEActivity--onActivityResult requestCode:%x resultCode:%x", requestCode, resultCode);
        switch (requestCode) {
            // On code 1, only RESULT_OK starts the receiver and service. On code 2, the location
            // tip closes once location is on.
            case 1:
                if (RESULT_OK == resultCode) startBleComponents();
                else ToastUtil.show(R.string.close_ble_notice);
                break;
            case 2:
                if (StringUtils.isLocationOn(this)) dismissTipDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureReady returns false, the receiver is registered only by a later code 1
        // RESULT_OK.
        if (ConnectionState.ensureReady(this)) startBleComponents();
        // Permission is requested in either case, with request code 103.
        requestLocationPermission();
    }

    private void startBleComponents() {
        registerStateReceiver();
        startBleService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterStateReceiver();
        presenter.detachView();
    }

    @Override
    public synchronized void onEventBusMessage(MdlEventBus event) {
        switch (event.eventType) {
            case 228:
                onConnectionLost();
                break;
            case 224 // 找到新设备，把它放进去
                    :
                MdlScanNewDevice data = (MdlScanNewDevice) event.data;
                ToastUtil.log("搜到数据：%s", data);
                onDeviceFound(data);
                break;
            // Event 2 resets the connection state and closes the activity.
            case 2:
                ConnectionState.reset();
                finish();
                break;
            case 227:
                // Marks the service usable and retries a pending scan if permission is already
                // granted.
                serviceReady = true;
                ToastUtil.log("服务启动，到这里没有...");
                if (scanRequested && permissionGranted) startScanIfReady();
                break;
        }
    }

    private void registerStateReceiver() {
        stateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        // Only adapter on/off state changes are received.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }

    private void startBleService() {
        int SDK_INT = Build.VERSION.SDK_INT;
        Intent intent = new Intent();
        // API 18 and up target Api18Service; below that the user is told it is unsupported and the
        // activity finishes.
        if (SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ToastUtil.show(getString(R.string.can_not_support));
            this.finish();
        } else if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.setClass(this, Api18Service.class);
        }
        // From API 26 on, the service is started as a foreground service.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }
    }

    private void requestLocationPermission() {
        // API 31 and up also request the Bluetooth scan and connect permissions; both branches use
        // request code 103.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PermissionHelper.requestPermissions(this, 103, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        else PermissionHelper.requestPermissions(this, 103, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void showLocationDialog() {
        tipDialog = StringUtils.showLocationDialog(this);
    }

    private void dismissTipDialog() {
        if (null != tipDialog) {
            if (tipDialog.isShowing()) tipDialog.dismiss();
            tipDialog = null;
        }
    }

    private void unregisterStateReceiver() {
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is missing, and it matches neither case.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Connection state is reset on every adapter change, including the turning-on and
            // turning-off steps, which do nothing else here.
            ConnectionState.reset();
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    onBluetoothTurnedOn();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // Event 208 is posted before the notice is shown.
                    EventBusPoster.post(new MdlEventBus(208));
                    showBleCloseNotice();
                    break;
            }
        }
    }

    public void showBleCloseNotice() {
        ToastUtil.show(getString(R.string.close_ble_notice));
    }

    public void onBluetoothTurnedOn() {
        startBleService();
    }

    public abstract void onScanStart();

    public void connectDevice(final String address) {
        // Ignored while the link is busy; otherwise the connecting tip and connect run later,
        // posted on the shared handler.
        if (ConnectionState.isBusy()) return;
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.log("----------MVPBase去连接：%s", address);
                showConnectingTip();
                BaseBleService.instance.connect(address);
            }
        });
    }

    /**
     * Called for each event 224, with its data cast to the found device.
     */
    public abstract void onDeviceFound(MdlScanNewDevice data);

    /**
     * Called for event 228.
     */
    public abstract void onConnectionLost();

}
