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
        byte[] frame = ch.getValue();
        if (frame == null || frame.length < 6 || (frame[4] & 0x80) == 0) return;
        EarSide side = DeviceCommands.sideOf(frame);
        ProfileValue profile = getProfile(side);
        if (profile == null) return;
        int id = StringUtils.toUnsigned(frame[2]) << 8 | StringUtils.toUnsigned(frame[3]);
        int value = StringUtils.toUnsigned(frame[5]);
        byte[] rest = Arrays.copyOfRange(frame, 6, frame.length);
        switch (id) {
            case DeviceCommands.VOLUME:
                profile.volume = frame[5];
                EventBusPoster.post(new MdlEventBus(245, side));
                break;
            case DeviceCommands.BATTERY:
                profile.battery = value;
                EventBusPoster.post(new MdlEventBus(234, side));
                break;
            case DeviceCommands.CHIP_STATE:
                profile.chipState = value;
                EventBusPoster.post(new MdlEventBus(249, value));
                break;
            case DeviceCommands.ADDRESS:
                StringBuilder mac = new StringBuilder();
                for (int i = 5; i < frame.length; i++) mac.append(i > 5 ? ":" : "").append(String.format("%02X", frame[i]));
                profile.address = mac.toString();
                EventBusPoster.post(new MdlEventBus(255, side));
                break;
            case DeviceCommands.FIRMWARE:
                profile.firmwareVersion = new String(frame, 5, frame.length - 5, StandardCharsets.US_ASCII);
                break;
            case DeviceCommands.STATUS:
                EventBusPoster.post(new MdlEventBus(254, value != 0));
                break;
            case DeviceCommands.ASC_MIN_BATTERY:
                profile.ascMinBattery = value;
                break;
            case DeviceCommands.SOUND:
                profile.sound = value;
                break;
            case 773: profile.afcState = value; break;
            case 774: profile.nrState = value; break;
            case 775: profile.wnrState = value; break;
            case 776:
                profile.ascState = value;
                if (frame[4] == (byte) 0x82) SceneStore.getSceneMap().put(side, value);
                break;
            case 777: profile.bfState = value; break;
            case 778: profile.toneState = value; break;
            case 779: profile.sceneState = value; break;
            case DeviceCommands.WDRC_ENABLE:
                profile.wdrcEnabled = value != 0;
                break;
            case DeviceCommands.WDRC_INIT:
                profile.wdrcInit.put(value, rest);
                break;
            case DeviceCommands.WDRC_HEARING:
                profile.wdrcHearing.put(value, rest);
                break;
            case DeviceCommands.WDRC_LOUDNESS:
                profile.wdrcInflectionPointLoudness.put(value, rest);
                break;
            case DeviceCommands.WDRC_GAIN:
                profile.wdrcInflectionPointGain.put(value, rest);
                break;
        }
    }
}
