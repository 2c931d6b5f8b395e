/*
 * Runs the Bluetooth LE link to a hearing device: it scans, connects over LE transport, enables
 * notifications and hands the link to the shared ProfileManager. setScanning feeds results into
 * onScanResultFound, which keeps target devices with a parsed ear side and records that side in
 * sideByAddress. connect leads through gattCallback to delayed service discovery, then
 * onServicesReady and enableNotification, which holds connectedGatt and initialises the profile.
 * Notifications go through handleCharacteristicChanged, and write confirmations go through
 * handleWriteResponse to the chip handle. Outcomes go out as numbered EventBusPoster events, and
 * the scan and connect timeouts are handler messages that are removed by their what codes.
 */
package cn.sellavia.hxtws.service;

import hearing.device.sdk.core.BleUuids;
import hearing.device.sdk.core.ChipProfileHandle;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.hxtws.entity.MdlScanNewDevice;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The code still branches on SDK_INT. Below API 21, scanning falls back to the legacy adapter
 * scan, and below API 23 connect calls the four-argument connectGatt by reflection.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Api18Service extends BaseBleService {

    private BluetoothAdapter adapter;
    private BluetoothGatt connectedGatt;
    private BluetoothManager bluetoothManager;

    /**
     * Kept as one instance once created, so stopScan stops the same callback that startScan
     * received. Stays null until the first scan on API 21+.
     */
    private Object scanCallback = null;

    /**
     * Ear side per device address. It is first filled from the scan record in onScanResultFound
     * and is overwritten by a side-report notification. It is read when the profile is
     * initialised, for the event 225 payload and by the ear-availability checks. Only non-null
     * sides are ever put, as ConcurrentHashMap requires.
     */
    private final ConcurrentHashMap<String, EarSide> sideByAddress = new ConcurrentHashMap<>();

    /**
     * Returned from onBind; ServiceBinder declares no members, so a bound client gets nothing
     * through it beyond the IBinder itself.
     */
    private final IBinder binder = new ServiceBinder();

    /**
     * ble回调
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Any state change, success or not, cancels the connect timeout message (what 1443104)
        // armed by connect. Only STATE_CONNECTED counts as connected; every other newState is
        // handled as a disconnect.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            ToastUtil.info("回调onConnectionStateChange->status:%s;newState:%s" ,status,newState);

            HandlerHolder.getHandler().removeMessages(1443104);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                EventBusPoster.post(new MdlEventBus(235, gatt.getDevice())); // 广播通知连接的结果
                // Discovery starts on a separate thread after a short sleep rather than inside
                // this callback; its result arrives in onServicesDiscovered.
                discoverServicesDelayed(gatt);
            } else {
                ToastUtil.info("连接断开...");
                // Event 226 carries the device. Removing its address from seenAddresses lets the
                // next scan report it again as new.
                EventBusPoster.post(new MdlEventBus(226, gatt.getDevice()));
                // 设备连接断开后，减少已知设备
                seenAddresses.remove(gatt.getDevice().getAddress());
                // refresh runs before close because the Gatt object is not used after close.
                // Clearing connectedGatt makes disconnect() and getConnectedDevice() treat the
                // service as unconnected, and profileHandle is reset before any next connection.
                refreshGatt(gatt);
                gatt.close();
                connectedGatt = null;
                profileHandle.reset();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            ToastUtil.info("回调onServicesDiscovered()->status:%s" ,status);
            // A non-success status is only logged: the link stays up and onServicesReady is not
            // reached.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServicesReady(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ToastUtil.info("回调onCharacteristicWrite()->name-mac:%s %s;status:%d;value:%s" ,gatt.getDevice().getName(), gatt.getDevice().getAddress(), status, StringUtils.toHexSpaced(characteristic.getValue()));
            // Only successful writes reach handleWriteResponse; a failed write is logged and the
            // chip handle hears nothing of it.
            if (status == BluetoothGatt.GATT_SUCCESS) { // 表示写入成功
                byte[] bytes = characteristic.getValue();
                // Index 4 is read next, so shorter values are dropped (780 also needs index 5).
                if (bytes.length < 5) return;

                handleWriteResponse(bytes);
            }
        }


        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            ToastUtil.info("回调通知onCharacteristicChanged()->uuid:%s;device:%s;value:%s" , characteristic.getUuid().toString(), gatt.getDevice().toString(), StringUtils.toHex(characteristic.getValue()));
            handleCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are only logged; no read is started anywhere in this class.
            ToastUtil.info("回调onCharacteristicRead()->uuid:%s;value:%s" , characteristic.getUuid().toString(),StringUtils.toHex(characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The result of the client config descriptor write from enableNotification lands here
            // and is only logged. Profile initialisation has already gone ahead without waiting
            // for it.
            super.onDescriptorWrite(gatt, descriptor, status);
            ToastUtil.info("回调onDescriptorWrite()->uuid:%s;status:%s" , descriptor.getUuid().toString(),status);

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            ToastUtil.info("回调onDescriptorRead()->uuid:%s;status:%s" , descriptor.getUuid().toString(),status);

        }
    };
    /**
     * Invokes BluetoothGatt's non-public refresh method by reflection. Any failure, including the
     * method not existing, is printed and ignored, so the disconnect cleanup still reaches
     * close().
     */
    private void refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getDeclaredMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs discoverServices on a new thread after StringUtils.sleep(220), keeping that wait off
     * the thread that delivered the connection callback.
     */
    private void discoverServicesDelayed(final BluetoothGatt gatt) {
        new Thread(){
            @Override
            public void run() {
                StringUtils.sleep(220);
                gatt.discoverServices();// 连接成功后,再去搜索服务
            }
        }.start();
    }
    /**
     * Removes the scan timeout message (what 1246755) first, so a manual stop leaves no timeout to
     * fire later and post event 228. On API 21+ the scanner is stopped only if a ScanCallback was
     * ever created; below API 21 the legacy leScanCallback is stopped.
     */
    private void stopScan() {
        HandlerHolder.getHandler().removeMessages(1246755);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback != null) {
                ToastUtil.info("---------------stopScan....");
                adapter.getBluetoothLeScanner().stopScan((ScanCallback) scanCallback);
            }
        } else {
            adapter.stopLeScan(leScanCallback);
        }
    }
    /**
     * Synchronized on the service, so write confirmations are handled one at a time and also
     * contend with setScanning for the same lock. The caller has already ensured there are at
     * least 5 bytes.
     */
    private synchronized void handleWriteResponse(byte[] bytes) {

        byte typeByte = bytes[4];
        // A byte 4 that ConnectionState.parseType does not recognise ends handling silently,
        // before the chip handle is looked up.
        if (null == ConnectionState.parseType(typeByte)) {
            return;
        }
        ChipProfileHandle chipHandle = ProfileManager.getInstance().getChipProfileHandle();
        // Without a chip handle the confirmation is dropped and processResponse is never called
        // for it.
        if (null == chipHandle) {
            ToastUtil.error("onCharacteristicWrite--出错了，HXChipProfileHandle不存在");
            return;
        }
        // The type is read big-endian from bytes 2 and 3: for example 0x03 and 0x0C give 3<<8|12 =
        // 780.
        int typeHigh = StringUtils.toUnsigned(bytes[2]);
        int typeLow = StringUtils.toUnsigned(bytes[3]);
        int type = typeHigh << 8 | typeLow;
        // For 780, byte 5 shifted right by 2 gives voiceType. For example, 0x24 = 36 gives 9,
        // which is above 8, so StringUtils.sleep(1500) runs before processResponse while the lock
        // is still held.
        if (type == 780 && bytes.length > 5) {
            int voiceTypeValue = StringUtils.toUnsigned(bytes[5]);
            int voiceType = voiceTypeValue >> 2;
            ToastUtil.info("030C 的voiceType:%d", voiceType);

            if (voiceType > 8) {
                StringUtils.sleep(1500);
            }
        }
        chipHandle.processResponse();
    }
    /**
     * Disconnects only when the held link's address matches case-insensitively, and does nothing
     * when another device is connected. With no link held, it posts event 226 with the device from
     * getBluetoothDevice at once, as no Gatt exists to produce a callback.
     */
    private void disconnectByAddress(String address) {
        ToastUtil.info("执行断开1..");
        if (connectedGatt != null) {
            if (connectedGatt.getDevice().getAddress().equalsIgnoreCase(address)) {
                connectedGatt.disconnect();
            }
        } else {
            final BluetoothDevice device = getBluetoothDevice(address);
            EventBusPoster.post(new MdlEventBus(226, device)); // 未连接时直接通知断开
        }
    }
    /**
     * Queues enableNotification on the HandlerHolder handler 120 ms later instead of running it in
     * the GATT callback. Event 225 with the address's side follows whether or not
     * enableNotification got through every step.
     */
    private void onServicesReady(final BluetoothGatt gatt) {

        // 打开通知特征并获取服务特征
        HandlerHolder.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enableNotification(gatt);
                EventBusPoster.post(new MdlEventBus(225, sideByAddress.get(gatt.getDevice().getAddress())));
            }
        }, 120);


    }
    /**
     * Values shorter than 4 bytes are dropped before profileHandle sees them, because bytes 2 and
     * 3 hold the big-endian type. Any type other than 65282 passes straight to handleNotify and
     * event 240.
     */
    private void handleCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length < 4) return;

        int typeHigh = StringUtils.toUnsigned(bytes[2]);
        int typeLow = StringUtils.toUnsigned(bytes[3]);

        int type = typeHigh << 8 | typeLow;
        // Type 65282 is accepted only with exactly 7 bytes; any other length returns here, so that
        // notification also skips handleNotify and event 240. If byte 5 is 0xFF the side is Left,
        // even when byte 6 is also 0xFF. If only byte 6 is 0xFF the side is Right. Any other pair,
        // such as 0x00 and 0x00, gives Both.
        if (type == 65282) {
            if (bytes.length != 7) return;
            int leftFlag = StringUtils.toUnsigned(bytes[5]);
            int rightFlag = StringUtils.toUnsigned(bytes[6]);
            EarSide side;
            if (leftFlag == 0xFF || rightFlag == 0xFF) {
                if (leftFlag == 0xFF) {
                    side = EarSide.Left;
                } else {
                    side = EarSide.Right;
                }
            } else {
                side = EarSide.Both;
            }
            String address = gatt.getDevice().getAddress();
            // Overwrites the side taken from the scan record; from now on the ear-availability
            // checks and any later initProfile for this address use this value.
            sideByAddress.put(address, side);
            ToastUtil.info("刷新后，当前设备的side:%s" ,side);
        }

        profileHandle.handleNotify(characteristic);
        EventBusPoster.post(new MdlEventBus(240, characteristic.getValue()));
    }
    /**
     * Called from both scan APIs. Non-target devices are dropped before any logging. The log shows
     * the first 25 record bytes, which copyOfRange pads with zeros when the record is shorter.
     */
    private void onScanResultFound(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        final String deviceName = device.getName();
        if (!ConnectionState.isTargetDevice(device)) {
            // reject boring devices
            return;
        }
        final String deviceMac = device.getAddress();
        String simpleMsg = StringUtils.format("-----deviceName:%s mac:%s 广播包:%s", deviceName, deviceMac,StringUtils.toHexSpaced(Arrays.copyOfRange(scanRecord, 0, 25)));

        ToastUtil.info(simpleMsg);

        // 防止重复扫描到同一个设备
        if (!seenAddresses.contains(device.getAddress())) {
            // A device is marked seen only after its side parses. A record with no readable side
            // is logged as a warning and checked again on later results rather than being ignored
            // for the rest of the scan.
            EarSide side = ConnectionState.parseSide(scanRecord);
            String msg = StringUtils.format("-----%s side:%s",simpleMsg,side);
            if (side == null) {
                DeviceBusyChecker.logWarning(msg);
                return;
            }
            ToastUtil.info(msg);

            // Later results for this address are skipped until it leaves seenAddresses, as on a
            // GATT disconnect. Event 224 carries the device, RSSI, raw record and side.
            seenAddresses.add(device.getAddress());
            addedAddresses.add(device.getAddress());
            EventBusPoster.post(new MdlEventBus(224, new MdlScanNewDevice(device, rssi, scanRecord, side)));
            sideByAddress.put(device.getAddress(), side);
        }
    }


    /**
     * connect, scanning and getBluetoothDevice all use adapter, so this must run first; onCreate
     * calls it, and connect returns false while adapter is null.
     */
    protected void initAdapter() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    /**
     * Sets up one connection in a fixed order: reset the state, hold the link, find the service,
     * enable the notify characteristic locally, write its client config descriptor, then
     * initialise the profile with the profile characteristic. A missing service leads to a
     * disconnect. A missing notify characteristic or descriptor only logs and returns, which
     * leaves the link open and the profile uninitialised.
     */
    public void enableNotification(BluetoothGatt gatt) {
        // Resets the connection state before any lookup, so it resets even when the service is
        // missing. The link is held from here, so disconnect() reaches it whatever lookup fails.
        ConnectionState.reset();
        connectedGatt = gatt;

        final BluetoothGattService service = gatt.getService(BleUuids.SERVICE_UUID);
        if (service == null) {
            // This is bad... Not getting service handle, so we cant use bluetooth at all, disconnect
            disconnectByAddress(gatt.getDevice().getAddress());
            return;
        }

        //1、打开通知
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC_UUID);
        if (null == characteristic) {
            ToastUtil.error("特征%s不存在。", BleUuids.NOTIFY_CHARACTERISTIC_UUID);
            return;
        }

        // 启动通知: 第一步:设置通知打开
        gatt.setCharacteristicNotification(characteristic, true);


        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
        if (null == descriptor) {
            ToastUtil.error("%s为空", BleUuids.NOTIFY_CHARACTERISTIC_UUID);
            return;
        }

        // 启动通知: 第二步:对这个描述进行处理
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // The outcome is only logged. The profile is initialised whether or not the descriptor
        // write was accepted.
        boolean result = gatt.writeDescriptor(descriptor);
        if (result) {
            ToastUtil.info("已打开%s 【2902通知】，现在可以进行数据传输了。", BleUuids.NOTIFY_CHARACTERISTIC_UUID);
        } else {
            ToastUtil.error("打开%s 【2902通知】失败了！！！！！！！！！！！", BleUuids.NOTIFY_CHARACTERISTIC_UUID);
        }

        // Looked up only after the descriptor write was issued, so when it is missing,
        // notifications may already be on while the profile stays uninitialised.
        final BluetoothGattCharacteristic ch = service.getCharacteristic(BleUuids.PROFILE_CHARACTERISTIC_UUID);

        if (ch == null) {
            ToastUtil.info("错误1S3");
            return;
        }

        // The side is null if this address was never seen in a scan or a side report, since
        // sideByAddress then has no entry.
        profileHandle.initProfile(sideByAddress.get(gatt.getDevice().getAddress()), gatt, ch);
    }

    /**
     * Returns true once the connect request is issued, not when the link is up; the outcome
     * arrives through gattCallback. A message with what 1443104 and a Runnable that posts event
     * 229 is queued 50000 ms ahead, and any onConnectionStateChange removes it.
     */
    @Override
    public boolean connect(final String address) {
        if (adapter == null || TextUtils.isEmpty(address)) {
            return false;
        }

        ToastUtil.info("执行连接...");
        ConnectionState.reset();

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }


        // The public overload with a transport argument exists from API 23. Below it, the same
        // four-argument method is called by reflection to force LE. Reflection failures are only
        // printed, and connect still returns true and arms the timeout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            try {
                Method m = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                m.setAccessible(true);
                m.invoke(device, this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        Message msg = HandlerHolder.getHandler().obtainMessage();
        msg.what = 1443104;
        msg.obj = new Runnable() { // 连接超时
            @Override
            public void run() {
                EventBusPoster.post(new MdlEventBus(229, device)); // 广播通知连接的结果
            }
        };
        HandlerHolder.getHandler().sendMessageDelayed(msg, 50000L);
        return true;
    }

    /**
     * With a held link, the result comes later through onConnectionStateChange. connectedGatt is
     * set only in enableNotification, so a connection that has not reached that step has no link
     * here, and event 226 is posted at once without a device.
     */
    @Override
    public void disconnect() {
        ToastUtil.info("执行断开2..");
        if (null != connectedGatt) {
            connectedGatt.disconnect();
        } else {
            EventBusPoster.post(new MdlEventBus(226)); // 未连接时直接通知断开

            DeviceBusyChecker.logWarning( "disConnect()---为空了---------------------");
        }

    }

    /**
     * Returns the held link's device when the address matches case-insensitively; otherwise asks
     * the adapter for a device object by address.
     */
    @Override
    public BluetoothDevice getBluetoothDevice(String address) {
        if (null != connectedGatt && connectedGatt.getDevice().getAddress().equalsIgnoreCase(address)) {
            return connectedGatt.getDevice();
        }
        return adapter.getRemoteDevice(address);
    }

    @Override
    public IBinder onBind() {
        return binder;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        if (null != connectedGatt) {
            return connectedGatt.getDevice();
        }
        return null;
    }

    @Override
    public ProfileManager getProfileHandle() {
        return profileHandle;
    }

    /**
     * False without a held link or without a known side for its address. Both counts for either
     * ear, so a Both device makes this and isRightEarAvailable true.
     */
    @Override
    public boolean isLeftEarAvailable() {
        if (connectedGatt == null) {
            return false;
        }
        String addr = connectedGatt.getDevice().getAddress();
        if (!sideByAddress.containsKey(addr)) return false;
        EarSide side = sideByAddress.get(addr);
        ToastUtil.info("检测是否左耳可用 name:%s mac:%s side:%s" , connectedGatt.getDevice().getName(), connectedGatt.getDevice().getAddress(), side);
        return side == EarSide.Left || side == EarSide.Both;
    }

    /**
     * Same checks as isLeftEarAvailable, with Right or Both giving true.
     */
    @Override
    public boolean isRightEarAvailable() {
        if (connectedGatt == null) {
            return false;
        }
        String addr = connectedGatt.getDevice().getAddress();
        if (!sideByAddress.containsKey(addr)) return false;
        EarSide side = sideByAddress.get(addr);
        ToastUtil.info("检测是否右耳可用 name:%s mac:%s side:%s" , connectedGatt.getDevice().getName(), connectedGatt.getDevice().getAddress(), side);
        return side == EarSide.Right || side == EarSide.Both;
    }

    /**
     * Synchronized, and a request for the current state does nothing, so a start or stop is never
     * issued twice in a row. Starting queues a 20000 ms timeout message (what 1246755) whose
     * Runnable clears scanning, stops the scan and posts event 228; on a manual stop, stopScan
     * removes that message.
     */
    @Override
    public synchronized void setScanning(boolean scan) {
        if (scan == scanning) return;
        scanning = scan;

        if (scan) {
            //设置超时
            Message msg = HandlerHolder.getHandler().obtainMessage();
            msg.what = 1246755;
            msg.obj = new Runnable() { // 扫描超时
                @Override
                public void run() {
                    scanning = false;
                    stopScan();
                    EventBusPoster.post(new MdlEventBus(228));
                }
            };
            HandlerHolder.getHandler().sendMessageDelayed(msg, 20000L);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null == scanCallback) {
                    scanCallback = new ScanCallback() {
                        // Batch results and scan failures are only logged; onScanResult alone
                        // feeds onScanResultFound.
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            ToastUtil.info("外围设备->onBatchScanResults:",results.toString());
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            ToastUtil.info("外围设备->onScanFailed:",errorCode);
                        }

                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {
                            onScanResultFound(result.getDevice(), result.getRssi(),  result.getScanRecord().getBytes());
                        }
                    };
                }

                ScanSettings.Builder builder = new ScanSettings.Builder();

                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                // Null filters pass every advertiser on to onScanResultFound, which does the
                // filtering; low-latency mode gives faster results at higher power use.
                adapter.getBluetoothLeScanner().startScan(null, builder.build(), (ScanCallback) scanCallback);
            } else {
                adapter.startLeScan(leScanCallback);
            }
            ToastUtil.info("扫描设备...");
        } else {
            stopScan();
            ToastUtil.info("停止扫描...");
        }

    }

    /**
     * Pre-21 scan path, which forwards to the same onScanResultFound as the ScanCallback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            onScanResultFound(device, rssi, scanRecord);
        }
    };


    /**
     * Shared ProfileManager singleton, used by the GATT callback (reset, handleNotify), by
     * enableNotification (initProfile) and by getProfileHandle.
     */
    private ProfileManager profileHandle = ProfileManager.getInstance();

    public class ServiceBinder extends Binder {

    }

    /**
     * instance is set here and cleared in onDestroy, so it refers to this service only while the
     * service exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initAdapter();
        initService();
        ToastUtil.info("service onCreate....");
    }

    /**
     * stopForeground(true) also removes the foreground notification.
     */
    @Override
    public void onDestroy() {
        instance = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Posts event 227 on every start command, then passes flags to super fixed at 1 instead of the
     * received flags.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        ToastUtil.info("service onStartCommand....");
        EventBusPoster.post(new MdlEventBus(227));

        return super.onStartCommand(intent, 1, startId);
    }

}
