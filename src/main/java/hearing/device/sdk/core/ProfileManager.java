package hearing.device.sdk.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;

import base.android.app.common.utils.StringUtils;

/**
 * The ears of the current link: one ProfileValue per ear and the link's write queue. Replies from the
 * device (type 0x81 / 0x82, see BleUuids) fill the ear's ProfileValue and post the field's event.
 */
public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private final EnumMap<EarSide, ProfileValue> profiles = new EnumMap<>(EarSide.class);
    private ChipProfileHandle chipProfileHandle;

    public static ProfileManager getInstance() {
        return instance;
    }

    public synchronized ProfileValue getProfile(EarSide side) {
        return side == null ? null : profiles.get(side);
    }

    public synchronized ChipProfileHandle getChipProfileHandle() {
        return chipProfileHandle;
    }

    /** Both gives both ears; each ear that comes online posts 253. */
    public synchronized void initProfile(EarSide side, BluetoothGatt gatt, BluetoothGattCharacteristic profileCh) {
        chipProfileHandle = new ChipProfileHandle(gatt, profileCh);
        if (side == null) return;
        for (EarSide ear : side == EarSide.Both ? new EarSide[]{EarSide.Left, EarSide.Right} : new EarSide[]{side}) {
            profiles.put(ear, new ProfileValue());
            EventBusPoster.post(new MdlEventBus(253, ear));
        }
    }

    /** Link lost: each ear that was online posts 252. */
    public synchronized void reset() {
        if (chipProfileHandle != null) chipProfileHandle.reset();
        chipProfileHandle = null;
        for (EarSide ear : new ArrayList<>(profiles.keySet())) {
            profiles.remove(ear);
            EventBusPoster.post(new MdlEventBus(252, ear));
        }
    }

    public void handleNotify(BluetoothGattCharacteristic ch) {
        byte[] b = ch.getValue();
        if (b == null || b.length < 6 || (b[4] & 0x80) == 0) return;
        EarSide side = DeviceCommands.sideOf(b);
        ProfileValue p = getProfile(side);
        if (p == null) return;
        int id = StringUtils.toUnsigned(b[2]) << 8 | StringUtils.toUnsigned(b[3]);
        int v = StringUtils.toUnsigned(b[5]);
        byte[] rest = Arrays.copyOfRange(b, 6, b.length);
        switch (id) {
            case DeviceCommands.VOLUME:
                p.volume = b[5];
                EventBusPoster.post(new MdlEventBus(245, side));
                break;
            case DeviceCommands.BATTERY:
                p.battery = v;
                EventBusPoster.post(new MdlEventBus(234, side));
                break;
            case DeviceCommands.CHIP_STATE:
                p.chipState = v;
                EventBusPoster.post(new MdlEventBus(249, v));
                break;
            case DeviceCommands.ADDRESS:
                StringBuilder mac = new StringBuilder();
                for (int i = 5; i < b.length; i++) mac.append(i > 5 ? ":" : "").append(String.format("%02X", b[i]));
                p.address = mac.toString();
                EventBusPoster.post(new MdlEventBus(255, side));
                break;
            case DeviceCommands.FIRMWARE:
                p.firmwareVersion = new String(b, 5, b.length - 5, StandardCharsets.US_ASCII);
                break;
            case DeviceCommands.STATUS:
                EventBusPoster.post(new MdlEventBus(254, v != 0));
                break;
            case DeviceCommands.ASC_MIN_BATTERY:
                p.ascMinBattery = v;
                break;
            case DeviceCommands.SOUND:
                p.sound = v;
                break;
            case 773: p.afcState = v; break;
            case 774: p.nrState = v; break;
            case 775: p.wnrState = v; break;
            case 776:
                p.ascState = v;
                if (b[4] == (byte) 0x82) SceneStore.getSceneMap().put(side, v);
                break;
            case 777: p.bfState = v; break;
            case 778: p.toneState = v; break;
            case 779: p.sceneState = v; break;
            case DeviceCommands.WDRC_ENABLE:
                p.wdrcEnabled = v != 0;
                break;
            case DeviceCommands.WDRC_INIT:
                p.wdrcInit.put(v, rest);
                break;
            case DeviceCommands.WDRC_HEARING:
                p.wdrcHearing.put(v, rest);
                break;
            case DeviceCommands.WDRC_LOUDNESS:
                p.wdrcInflectionPointLoudness.put(v, rest);
                break;
            case DeviceCommands.WDRC_GAIN:
                p.wdrcInflectionPointGain.put(v, rest);
                break;
        }
    }
}
