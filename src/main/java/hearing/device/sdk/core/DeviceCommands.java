package hearing.device.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOCustomerServiceNeedUpdateParam;
import cn.sellavia.hxtws.entity.VOSwitchSideObj;
import hearing.device.sdk.util.ConnectionState;

/**
 * Every command the screens send. Each frame (layout in BleUuids) is queued on the link's
 * ChipProfileHandle; an ear that is not online gets nothing. Parameter ids 773..780 are AFC, NR,
 * WNR, ASC (scene program), BF, tone, scene and voice type.
 */
public class DeviceCommands {
    public static final byte TYPE_WRITE = 0x01, TYPE_READ = 0x02, TYPE_ACTION = 0x03;

    public static final int VOLUME = 0x0101, BATTERY = 0x0102, CHIP_STATE = 0x0103, ADDRESS = 0x0104,
            FIRMWARE = 0x0105, STATUS = 0x0106, ASC_MIN_BATTERY = 0x0107,
            WDRC_ENABLE = 0x0110, WDRC_INIT = 0x0111, WDRC_HEARING = 0x0112, WDRC_LOUDNESS = 0x0113,
            WDRC_GAIN = 0x0114, GAIN = 0x0120,
            TONE = 0x0201, SOUND = 0x0202, SOUND_STOP = 0x0203, TEST_STOP = 0x0204, IEC_MODE = 0x0205,
            QC_MODE = 0x0206, SCENE = 0x040B, SIDE = 0xFF02;

    /** Channel i of the WDRC tables takes the audiogram at ChartDefaults.frequencies[CHANNEL_FREQ[i]]. */
    private static final int[] CHANNEL_FREQ = {0, 1, 2, 2, 3, 3, 4, 5};

    public static EarSide sideOf(byte[] frame) {
        for (EarSide side : EarSide.values()) if (side.mValue == frame[1]) return side;
        return null;
    }

    public static byte[] frame(EarSide side, int id, int type, int... values) {
        byte[] frame = new byte[5 + values.length];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) side.mValue;
        frame[2] = (byte) (id >> 8);
        frame[3] = (byte) id;
        frame[4] = (byte) type;
        for (int i = 0; i < values.length; i++) frame[5 + i] = (byte) values[i];
        return frame;
    }

    private static void send(EarSide side, int id, int type, int... values) {
        if (ProfileManager.getInstance().getProfile(side) == null) return;
        ConnectionState.send(side, frame(side, id, type, values));
    }

    private static void sendTable(EarSide side, int id, int channel, int count, byte[] payload) {
        int[] values = new int[count + 2];
        values[0] = channel;
        values[1] = count;
        for (int i = 0; i < count; i++) values[2 + i] = payload[i];
        send(side, id, TYPE_WRITE, values);
    }

    public static void setVolume(EarSide side, int level) {
        send(side, VOLUME, TYPE_WRITE, level);
    }

    public static void readVolume(EarSide side) {
        send(side, VOLUME, TYPE_READ);
    }

    public static void readBattery(EarSide side) {
        send(side, BATTERY, TYPE_READ);
    }

    public static void readChipState(EarSide side) {
        send(side, CHIP_STATE, TYPE_READ);
    }

    public static void readAddress(EarSide side) {
        send(side, ADDRESS, TYPE_READ);
    }

    public static void setParameter(EarSide side, int code, int value) {
        send(side, code, TYPE_WRITE, value);
    }

    /** A query by id; the reply comes back as event 240 (and fills the profile where it knows the id). */
    public static void requestParam(EarSide side, int cmd) {
        send(side, cmd, TYPE_READ);
    }

    /** Status / protocol query: the reply posts 254 with Boolean lowBattery. */
    public static void requestStatus(EarSide side) {
        send(side, STATUS, TYPE_READ);
    }

    public static void prepareWrite(EarSide side) {
        prepareWrite(side, 0);
    }

    /** Queues the side switch of a multi-ear write: reaching it posts 250 VOSwitchSideObj(side, count). */
    public static void prepareWrite(EarSide side, int count) {
        ChipProfileHandle handle = ProfileManager.getInstance().getChipProfileHandle();
        if (handle != null) handle.send(new VOSwitchSideObj(side, count));
    }

    /** Reads the whole profile of one ear; returns the number of frames queued. */
    public static int readProfile(EarSide side) {
        int[] ids = {VOLUME, BATTERY, CHIP_STATE, ADDRESS, FIRMWARE, ASC_MIN_BATTERY, WDRC_ENABLE, 773, 774, 775, 776, 777, 778, 779};
        for (int id : ids) send(side, id, TYPE_READ);
        for (int table = WDRC_INIT; table <= WDRC_GAIN; table++) {
            for (int ch = 0; ch < 8; ch++) send(side, table, TYPE_READ, ch);
        }
        return ids.length + 32;
    }

    /** Calibration gains: 8 channels x {low, mid, high}, one frame per channel. */
    public static void writeGain(double[][] gain, EarSide side) {
        for (int ch = 0; ch < gain.length; ch++) {
            send(side, GAIN, TYPE_WRITE, ch, (int) Math.round(gain[ch][0]), (int) Math.round(gain[ch][1]), (int) Math.round(gain[ch][2]));
        }
    }

    public static void writeParams(EarSide side, VOAudiometryFinalResult result) {
        writeParams(side, result, true);
    }

    /**
     * Fitting from the audiogram, 17 frames: per channel the WDRC hearing pair (PTA, UCL), per
     * channel the knee-point gains for soft/medium/loud input (half, third and quarter of the PTA),
     * then WDRC on. hearing=false keeps the ear's current PTA (a result of uncomfortable levels only).
     * A level the result lacks keeps the ear's current value.
     */
    public static void writeParams(EarSide side, VOAudiometryFinalResult result, boolean hearing) {
        ProfileValue profile = ProfileManager.getInstance().getProfile(side);
        if (profile == null) return;
        SparseIntArray pta = side == EarSide.Left ? result.leftHearingDB : result.rightHearingDB;
        SparseIntArray ucl = side == EarSide.Left ? result.leftUncomfortableDB : result.rightUncomfortableDB;
        int[] ptas = new int[8];
        for (int ch = 0; ch < 8; ch++) {
            int freq = ChartDefaults.frequencies[CHANNEL_FREQ[ch]];
            byte[] old = profile.wdrcHearing.get(ch, new byte[]{0, 100});
            ptas[ch] = hearing && pta.get(freq) > 0 ? pta.get(freq) : old[0] & 0xFF;
            setWdrcHearing(side, ch, ptas[ch], ucl.get(freq) > 0 ? ucl.get(freq) : old[1] & 0xFF);
        }
        for (int ch = 0; ch < 8; ch++) {
            setWdrcInflectionPointGain(side, ch, 3, new byte[]{(byte) (ptas[ch] / 2), (byte) (ptas[ch] / 3), (byte) (ptas[ch] / 4)});
        }
        setWdrcEnabled(side, true);
    }

    /** Writes each field the customer service sent; the caller announced the count with prepareWrite. */
    public static void writeParam(VOCustomerServiceNeedUpdateParam param) {
        EarSide side = param.side;
        if (param.volume != null) setVolume(side, param.volume);
        writeTable(side, WDRC_HEARING, param.wdrcHearing);
        writeTable(side, WDRC_GAIN, param.wdrcInflectionPointGain);
        if (param.wdrcSwitch != null) setWdrcEnabled(side, param.wdrcSwitch);
        Integer[] states = {param.afcStatus, param.nrStatus, param.wnrStatus, param.ascStatus, param.bfStatus, param.toneStatus, param.sceneStatus};
        for (int i = 0; i < states.length; i++) if (states[i] != null) setParameter(side, 773 + i, states[i]);
        if (param.tinnitusMaskingNoiseType != null && param.tinnitusMaskingNoiseVolume != null) {
            play(side, param.tinnitusMaskingNoiseType, param.tinnitusMaskingNoiseVolume);
        }
    }

    private static void writeTable(EarSide side, int id, SparseArray<byte[]> table) {
        for (int i = 0; i < table.size(); i++) {
            byte[] data = table.valueAt(i);
            if (id == WDRC_HEARING) setWdrcHearing(side, table.keyAt(i), data[0] & 0xFF, data[1] & 0xFF);
            else sendTable(side, id, table.keyAt(i), data.length, data);
        }
    }

    /** IEC measurement mode, 9 frames: the mode, every algorithm off, WDRC off. */
    public static void enterIecMode(EarSide side) {
        send(side, IEC_MODE, TYPE_ACTION, 1);
        for (int code = 773; code <= 779; code++) setParameter(side, code, 0);
        setWdrcEnabled(side, false);
    }

    /** QC mode, 13 frames: the mode, every algorithm off, WDRC off, volume 0, then battery, firmware and chip state read back. */
    public static void writeQcMode(EarSide side) {
        send(side, QC_MODE, TYPE_ACTION, 1);
        for (int code = 773; code <= 779; code++) setParameter(side, code, 0);
        setWdrcEnabled(side, false);
        setVolume(side, 0);
        readBattery(side);
        send(side, FIRMWARE, TYPE_READ);
        readChipState(side);
    }

    /** Leaves QC mode, 3 frames. */
    public static void recoverQcMode(EarSide side) {
        send(side, QC_MODE, TYPE_ACTION, 0);
        setWdrcEnabled(side, true);
        readChipState(side);
    }

    public static void setWdrcEnabled(EarSide side, boolean enabled) {
        send(side, WDRC_ENABLE, TYPE_WRITE, enabled ? 1 : 0);
    }

    public static void setWdrcInit(EarSide side, int channel, int time, int value) {
        send(side, WDRC_INIT, TYPE_WRITE, channel, time >> 8, time, value);
    }

    public static void setWdrcHearing(EarSide side, int channel, int pta, int ucl) {
        send(side, WDRC_HEARING, TYPE_WRITE, channel, pta, ucl);
    }

    public static void setWdrcInflectionPointLoudness(EarSide side, int channel, int count, byte[] payload) {
        sendTable(side, WDRC_LOUDNESS, channel, count, payload);
    }

    public static void setWdrcInflectionPointGain(EarSide side, int channel, int count, byte[] payload) {
        sendTable(side, WDRC_GAIN, channel, count, payload);
    }

    /** One test tone: frequency (Hz, 16 bit), level (dB), duration (s), ear tip is the tulip type. */
    public static void playTone(EarSide side, int freqHz, int levelDb, int durationS, boolean tulips) {
        send(side, TONE, TYPE_ACTION, freqHz >> 8, freqHz, levelDb, durationS, tulips ? 1 : 0);
    }

    /** Masking sound (0 cicada, 2 dark noise, 3 streams) at a volume. */
    public static void play(EarSide side, int sound, int volume) {
        send(side, SOUND, TYPE_WRITE, sound, volume);
    }

    public static void stop(EarSide side) {
        send(side, SOUND_STOP, TYPE_ACTION);
    }

    /** Stops the running test tone on every online ear. */
    public static void stopAudiometry() {
        stopTest(EarSide.Right);
        stopTest(EarSide.Left);
    }

    public static void stopTest(EarSide side) {
        send(side, TEST_STOP, TYPE_ACTION);
    }
}
