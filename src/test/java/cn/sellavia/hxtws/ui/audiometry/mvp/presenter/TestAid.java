package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import base.android.app.common.utils.HandlerHolder;
import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.BleUuids;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

/**
 * Linked hearing aids for presenter tests: the ears given are online on one GATT link whose frames
 * land here (each acknowledged a moment later, as the aid does) and GAIN frames set the ear's gains.
 */
public class TestAid extends BaseBleService {
    public final List<byte[]> frames = new ArrayList<>();
    /** per ear (EarSide.mValue) and channel, what the GAIN frames set */
    public final int[][][] gains = new int[4][8][3];
    public Consumer<byte[]> onFrame = f -> { };
    private final EarSide ears;

    public TestAid(EarSide ears) {
        this.ears = ears;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic profile = new BluetoothGattCharacteristic(BleUuids.PROFILE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(profile);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] f = c.getValue().clone();
                frames.add(f);
                if ((f[2] << 8 | f[3] & 0xFF) == DeviceCommands.GAIN) {
                    for (int i = 0; i < 3; i++) gains[f[1]][f[5]][i] = f[6 + i];
                }
                HandlerHolder.getHandler().postDelayed(() -> {
                    onFrame.accept(f);
                    ProfileManager.getInstance().getChipProfileHandle().processResponse();
                }, 20);
            }
        });
        instance = this;
        ProfileManager.getInstance().initProfile(ears, gatt, profile);
    }

    /** The link goes. */
    public void remove() {
        ProfileManager.getInstance().reset();
        instance = null;
    }

    /** A tone frame's ear, frequency and level; null for any other frame. */
    public static int[] tone(byte[] f) {
        if ((f[2] << 8 | f[3] & 0xFF) != DeviceCommands.TONE) return null;
        return new int[]{f[1], (f[5] & 0xFF) << 8 | f[6] & 0xFF, f[7] & 0xFF};
    }

    @Override
    public IBinder onBind() {
        return null;
    }

    @Override
    public boolean connect(String address) {
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public BluetoothDevice getBluetoothDevice(String address) {
        return null;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return null;
    }

    @Override
    public ProfileManager getProfileHandle() {
        return ProfileManager.getInstance();
    }

    @Override
    public boolean isLeftEarAvailable() {
        return ears != EarSide.Right;
    }

    @Override
    public boolean isRightEarAvailable() {
        return ears != EarSide.Left;
    }

    @Override
    public void setScanning(boolean scan) {
    }
}
