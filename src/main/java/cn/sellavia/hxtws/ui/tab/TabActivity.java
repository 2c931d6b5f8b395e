/*
 * Hosts the main screen's tab fragments and the device scan and connect dialogs on top of
 * MVPBaseHandleBLEActivity. A check change in the radio group, caused by initView, onNewIntent or
 * selectTab, calls showTab, which adds or shows the matching fragment. startConnect sets the
 * inherited scanRequested flag and asks the base to scan. The scan callbacks open, mark and close
 * the scan dialog, and choosing a device saves it and connects.
 */
package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.util.Preferences;

import android.content.Intent;
import android.util.SparseArray;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ConnectingDialog;
import cn.sellavia.hxtws.dialog.ScanDeviceDialog;
import cn.sellavia.hxtws.entity.MdlScanNewDevice;
import cn.sellavia.hxtws.ui.common.MVPBaseHandleBLEActivity;
import cn.sellavia.hxtws.ui.tab.mvp.presenter.TabPresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.TabView;

/**
 * Main screen: home, audiometry and calibration tabs over the Bluetooth handling of the base.
 */
public class TabActivity extends MVPBaseHandleBLEActivity<TabPresenter> implements TabView, ScanDeviceDialog.DeviceSelectListener {
    /**
     * Ear chosen in the usage course (0 left, 1 right, 2 both); -1 when no jump to audiometry waits.
     */
    public int intentData;
    private RadioGroup tabGroup;
    /**
     * Keyed by radio button id, so each tab's fragment is built once and kept for the activity's
     * life.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private Fragment currentFragment;
    private ScanDeviceDialog scanDialog;
    private ConnectingDialog connectingDialog;
    /**
     * Set when the current scan reports any device; decides whether a timeout closes the dialog.
     */
    private boolean deviceFound;

    @Override
    protected TabPresenter createPresenter() {
        return new TabPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab;
    }

    @Override
    protected void initView() {
        Preferences.putInt("_FIRST_GO_2_APP_V9", 1);
        intentData = getIntent().getIntExtra("_DATA ", -1);
        tabGroup = findViewById(R.id.rgTab);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        // The listener must be set first, since checking the button is what shows the tab; without
        // the extra the home tab opens.
        selectTab(getIntent().getIntExtra("_CONTENT", R.id.rbHome));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // RadioGroup.check does not fire the listener for an id that is already checked, so a new
        // intent naming the current tab changes nothing.
        selectTab(intent.getIntExtra("_CONTENT", R.id.rbHome));
    }

    public void selectTab(int radioButtonId) {
        tabGroup.check(radioButtonId);
    }

    /**
     * Each tab's fragment is added the first time it is chosen and then only hidden and shown, so
     * the calibration tab gets onHiddenChanged and starts its session once an ear is connected.
     */
    private void showTab(int radioButtonId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hiding the previous tab keeps only one visible; on the first call nothing is current
        // yet.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        Fragment fragment = fragments.get(radioButtonId);
        if (fragment == null) {
            if (radioButtonId == R.id.rbAudiometry) {
                fragment = new TabItemAudiometryFragment();
            } else if (radioButtonId == R.id.rbCalibration) {
                fragment = TabItemCalibrationFragment.newInstance();
            } else {
                fragment = TabItemHomeFragment.newInstance();
            }
            fragments.put(radioButtonId, fragment);
            transaction.add(R.id.flContent, fragment);
        } else {
            transaction.show(fragment);
        }
        currentFragment = fragment;
        // commitAllowingStateLoss lets a switch after onSaveInstanceState go through instead of
        // throwing, though that change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public void startConnect() {
        scanRequested = true;
        startScanIfReady();
    }

    @Override
    public void onScanStart() {
        dismissScanDialog();
        // Each new scan resets the found flag and replaces any open dialog.
        deviceFound = false;
        scanDialog = new ScanDeviceDialog(this, this);
        scanDialog.show();
    }

    @Override
    public void onDeviceFound(MdlScanNewDevice data) {
        // The scan dialog lists the device itself.
        deviceFound = true;
    }

    /**
     * Event 228: the scan ran out of time. A dialog that found nothing is closed.
     */
    @Override
    public void onConnectionLost() {
        scanRequested = false;
        // A timeout closes only an open dialog that listed nothing; one showing devices stays open
        // for the user to pick from.
        if (scanDialog != null && scanDialog.isShowing() && !deviceFound) {
            dismissScanDialog();
            ToastUtil.show(R.string.scan_no_device_found);
        }
    }

    @Override
    public void onDeviceSelected(MdlScanNewDevice device) {
        dismissScanDialog();
        scanRequested = false;
        String address = device.device.getAddress();
        // Stored as "address;name"; only the address goes on to connectDevice.
        Preferences.putString("_DEVICE_DION_TWS", address + ";" + device.device.getName());
        connectDevice(address);
    }

    @Override
    public void onCancelScan() {
        dismissScanDialog();
        scanRequested = false;
    }

    @Override
    protected void showConnectingTip() {
        // Any earlier connecting dialog is closed first, so two never stack.
        dismissConnectingDialog();
        connectingDialog = new ConnectingDialog(this);
        connectingDialog.show();
    }

    private void dismissScanDialog() {
        if (scanDialog != null) {
            if (scanDialog.isShowing()) {
                scanDialog.dismiss();
            }
            scanDialog = null;
        }
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            connectingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before super.onDestroy so none outlives the activity's
        // window.
        dismissScanDialog();
        dismissConnectingDialog();
        super.onDestroy();
    }
}
