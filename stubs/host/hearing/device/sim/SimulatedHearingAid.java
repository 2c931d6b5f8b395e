// Stand-in for the hearing aid itself (hardware, not available): one simulated aid per call side,
// played through Robolectric's Bluetooth shadows. It advertises (name "DION TWS", manufacturer data
// 0xFFFF + side, see BleUuids), accepts the GATT link, offers the service and characteristics of
// BleUuids with the 2902 descriptor, reports its side (0xFF02) once notifications are on, and answers
// each frame the way DeviceCommands/ChipProfileHandle expect: the write ack, then (before it) a reply
// of the same id and ear holding the value it now keeps. Every answer arrives later on the main
// looper, as radio traffic would. Tests only.
package hearing.device.sim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.service.Api18Service;
import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.BleUuids;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;

public class SimulatedHearingAid {
    public final EarSide side;
    public final String address;
    public final BluetoothDevice device;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();
    public int battery = 80, chipState = 0, recognisedScene = 1;
    private final Map<String, byte[]> values = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** Bluetooth on, permissions granted, and one advertising aid per side (Both: one aid for two ears). */
    public static List<SimulatedHearingAid> install(Context context, EarSide... sides) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<SimulatedHearingAid> aids = new ArrayList<>();
        for (EarSide side : sides) aids.add(new SimulatedHearingAid(adapter, side));
        return aids;
    }

    /** install, then the app's own path: start Api18Service, scan, connect, wait until the ear is ready (225). */
    public static SimulatedHearingAid connect(Context context, EarSide side) {
        SimulatedHearingAid aid = install(context, side).get(0);
        Robolectric.buildService(Api18Service.class).create().startCommand(0, 1);
        BaseBleService.instance.prepareScan();
        BaseBleService.instance.setScanning(true);
        BaseBleService.instance.setScanning(false);
        BaseBleService.instance.connect(aid.address);
        // The service discovers on its own thread after a pause: wait (bounded) until the ear is ready.
        for (int i = 0; i < 50 && !ConnectionState.isConnected(side); i++) settle();
        settle();
        return aid;
    }

    /** Lets the link's background work (service discovery) finish and runs what it posted. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private SimulatedHearingAid(BluetoothAdapter adapter, EarSide side) {
        this.side = side;
        address = "00:11:22:33:44:0" + side.mValue;
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(side == EarSide.Both ? "DION TWS" : "DION TWS " + side.name().charAt(0));
        byte[] name = "DION TWS".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        adv.write(new byte[]{4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) side.mValue}, 0, 5);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50 - side.mValue, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        app = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.PROFILE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                byte[] report = {(byte) 0xA5, (byte) side.mValue, (byte) 0xFF, 0x02, 0,
                        (byte) (side == EarSide.Left ? 0xFF : 0), (byte) (side == EarSide.Right ? 0xFF : 0)};
                main.post(() -> notifyApp(report));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                byte[] frame = ch.getValue().clone();
                main.post(() -> {
                    received.add(frame);
                    byte[] reply = answer(frame);
                    if (reply != null) notifyApp(reply);
                    ch.setValue(frame);
                    app.onCharacteristicWrite(g, ch, status);
                });
            }
        });
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    /** Sends a notification to the app as the aid (any bytes, e.g. a malformed frame). */
    public void notifyApp(byte[] frame) {
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** The link drops from the aid's side. */
    public void powerOff() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The value the aid holds for an ear and a command id (table ids: add the channel to the key as id*16+ch). */
    public byte[] value(EarSide ear, int key) {
        byte[] stored = values.get(ear.mValue + ":" + key);
        if (stored != null) return stored;
        switch (key) {
            case DeviceCommands.BATTERY: return new byte[]{(byte) battery};
            case DeviceCommands.CHIP_STATE: return new byte[]{(byte) chipState};
            case DeviceCommands.STATUS: return new byte[]{(byte) (battery < 20 ? 1 : 0)};
            case DeviceCommands.SCENE: return new byte[]{(byte) recognisedScene};
            case DeviceCommands.ASC_MIN_BATTERY: return new byte[]{30};
            case DeviceCommands.WDRC_ENABLE: return new byte[]{1};
            case DeviceCommands.FIRMWARE: return "1.0.0".getBytes(StandardCharsets.US_ASCII);
            case DeviceCommands.ADDRESS:
                byte[] mac = new byte[6];
                for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(address.substring(i * 3, i * 3 + 2), 16);
                return mac;
        }
        if (key >= DeviceCommands.WDRC_INIT * 16 && key < (DeviceCommands.WDRC_GAIN + 1) * 16) {
            switch (key / 16) {
                case DeviceCommands.WDRC_INIT: return new byte[]{0x01, (byte) 0xF4, 0x0A};
                case DeviceCommands.WDRC_HEARING: return new byte[]{30, 100};
                default: return new byte[]{3, 20, 40, 60};
            }
        }
        return new byte[]{0};
    }

    /** Signed volume of an ear as last set (0 at start). */
    public int volume(EarSide ear) {
        return value(ear, DeviceCommands.VOLUME)[0];
    }

    /** Value of parameter 773..780 of an ear. */
    public int param(EarSide ear, int id) {
        return value(ear, id)[0] & 0xFF;
    }

    private byte[] answer(byte[] frame) {
        if (frame.length < 5 || frame[0] != (byte) 0xA5) return null;
        EarSide ear = DeviceCommands.sideOf(frame);
        int id = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        boolean table = id >= DeviceCommands.WDRC_INIT && id <= DeviceCommands.WDRC_GAIN;
        byte[] payload;
        if (ear == null) return null;
        if (frame[4] == DeviceCommands.TYPE_READ) {
            payload = table ? prepend(frame[5], value(ear, id * 16 + frame[5])) : value(ear, id);
        } else {
            payload = java.util.Arrays.copyOfRange(frame, 5, frame.length);
            if (table && payload.length > 0) values.put(ear.mValue + ":" + (id * 16 + payload[0]), java.util.Arrays.copyOfRange(payload, 1, payload.length));
            else if (frame[4] == DeviceCommands.TYPE_WRITE) values.put(ear.mValue + ":" + id, payload);
        }
        byte[] reply = new byte[5 + payload.length];
        System.arraycopy(frame, 0, reply, 0, 4);
        reply[4] = (byte) (frame[4] | 0x80);
        System.arraycopy(payload, 0, reply, 5, payload.length);
        return reply;
    }

    private static byte[] prepend(byte first, byte[] rest) {
        byte[] joined = new byte[rest.length + 1];
        joined[0] = first;
        System.arraycopy(rest, 0, joined, 1, rest.length);
        return joined;
    }
}
