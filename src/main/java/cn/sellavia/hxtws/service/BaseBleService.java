package cn.sellavia.hxtws.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.sellavia.diontws.android.R;
import hearing.device.sdk.core.ProfileManager;

/**
 * The BLE service's frame: the running instance, the scan bookkeeping and the foreground notice
 * (it is started with startForegroundService). The link itself is the subclass's.
 */
public abstract class BaseBleService extends Service {
    public static BaseBleService instance;
    public static final Helper helper = new Helper();

    public volatile boolean scanning;
    /** Addresses reported in the current scan. */
    protected final Set<String> seenAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Addresses ever reported. */
    protected final Set<String> addedAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static class Helper {
        /** The device of a MAC, or null if it is no MAC. */
        public BluetoothDevice toDevice(String mac) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && BluetoothAdapter.checkBluetoothAddress(mac) ? adapter.getRemoteDevice(mac) : null;
        }
    }

    /** Called before each scan, so every device is reported again. */
    public void prepareScan() {
        seenAddresses.clear();
    }

    protected void initService() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ble", getString(R.string.ble_service_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "ble");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.ble_service_channel));
        startForeground(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBind();
    }

    public abstract IBinder onBind();

    public abstract boolean connect(String address);

    public abstract void disconnect();

    public abstract BluetoothDevice getBluetoothDevice(String address);

    public abstract BluetoothDevice getConnectedDevice();

    public abstract ProfileManager getProfileHandle();

    public abstract boolean isLeftEarAvailable();

    public abstract boolean isRightEarAvailable();

    public abstract void setScanning(boolean scan);
}
