package hearing.device.sdk.core;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import base.android.app.common.utils.ResUtil;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.util.ConnectionState;

/**
 * The device session: volume levels and texts, the linked device, the end of a write.
 */
public class SessionManager {

    /** The device's volume as a level -10..10. */
    public static int toVolumeLevel(int deviceVolume) {
        return Math.max(-10, Math.min(10, deviceVolume));
    }

    public static String formatVolume(int level) {
        return level > 0 ? "+" + level : String.valueOf(level);
    }

    @NonNull
    public static String getDeviceMac() {
        BluetoothDevice device = BaseBleService.instance == null ? null : BaseBleService.instance.getConnectedDevice();
        return device == null ? "" : device.getAddress();
    }

    /** Ends a write session: nothing left over in the queue. */
    public static void reset() {
        ConnectionState.reset();
    }

    /** The degree of hearing loss of an average threshold (WHO grades), after the mode's name. */
    public static String getDiagnosis(String modeName, int avgDb) {
        if (!isValidThreshold(avgDb)) return "";
        int grade = avgDb <= 25 ? R.string.hearing_loss_none : avgDb <= 40 ? R.string.hearing_loss_mild
                : avgDb <= 60 ? R.string.hearing_loss_moderate : avgDb <= 80 ? R.string.hearing_loss_severe : R.string.hearing_loss_profound;
        return modeName + ": " + ResUtil.getString(grade);
    }

    public static boolean isValidThreshold(int avgDb) {
        return avgDb > 0 && avgDb <= 120;
    }
}
