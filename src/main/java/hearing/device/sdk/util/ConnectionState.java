package hearing.device.sdk.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.ChipProfileHandle;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;

/**
 * The link as the screens see it (all static). Advertisement and frame layout: see BleUuids.
 */
public class ConnectionState {

    /** Drops the queued frames of the link, so nothing half-sent blocks the next job. */
    public static void reset() {
        ChipProfileHandle handle = ProfileManager.getInstance().getChipProfileHandle();
        if (handle != null) handle.reset();
    }

    /** A frame is on the air. */
    public static boolean isBusy() {
        ChipProfileHandle handle = ProfileManager.getInstance().getChipProfileHandle();
        return handle != null && handle.isBusy();
    }

    /** true if Bluetooth is on; otherwise asks the user to turn it on (request 1). */
    public static boolean ensureReady(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) return true;
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        return false;
    }

    public static boolean isLeftConnected() {
        return BaseBleService.instance != null && BaseBleService.instance.isLeftEarAvailable();
    }

    public static boolean isRightConnected() {
        return BaseBleService.instance != null && BaseBleService.instance.isRightEarAvailable();
    }

    public static boolean isConnected(EarSide side) {
        return side == EarSide.Left ? isLeftConnected() : side == EarSide.Right ? isRightConnected() : isLeftConnected() && isRightConnected();
    }

    /** Any ear. */
    public static boolean isConnected() {
        return isLeftConnected() || isRightConnected();
    }

    /** A link is up but its profile is not ready yet. */
    public static boolean isConnecting() {
        return BaseBleService.instance != null && BaseBleService.instance.getConnectedDevice() != null
                && ProfileManager.getInstance().getChipProfileHandle() == null;
    }

    public static void disconnect() {
        if (BaseBleService.instance != null) BaseBleService.instance.disconnect();
    }

    public static void stopScan() {
        if (BaseBleService.instance != null) BaseBleService.instance.setScanning(false);
    }

    public static boolean isTargetDevice(BluetoothDevice device) {
        String name = device.getName();
        return name != null && (name.toUpperCase().startsWith("DION TWS") || name.toUpperCase().startsWith("SARA"));
    }

    /** The side byte of the manufacturer data (company 0xFFFF), or null. */
    public static EarSide parseSide(byte[] scanRecord) {
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            int len = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && len >= 4 && i + 4 < scanRecord.length
                    && scanRecord[i + 2] == (byte) 0xFF && scanRecord[i + 3] == (byte) 0xFF) {
                for (EarSide side : EarSide.values()) if (side.mValue == scanRecord[i + 4]) return side;
            }
        }
        return null;
    }

    /** The frame type of a write ack (byte 4), or null if the app never sends it. */
    public static Object parseType(byte typeByte) {
        return typeByte == DeviceCommands.TYPE_WRITE || typeByte == DeviceCommands.TYPE_READ || typeByte == DeviceCommands.TYPE_ACTION ? typeByte : null;
    }

    /** Queues a raw frame for the ear's link. */
    public static void send(EarSide side, byte[] frame) {
        ChipProfileHandle handle = ProfileManager.getInstance().getChipProfileHandle();
        if (handle != null && isConnected(side)) handle.send(frame);
    }
}
