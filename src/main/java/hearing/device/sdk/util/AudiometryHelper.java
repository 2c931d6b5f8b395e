package hearing.device.sdk.util;

import android.content.Context;

import base.android.app.common.utils.HandlerHolder;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;

/**
 * Watches the device while a test or an adjustment runs: reads each online ear's work state every
 * 3 s, so a device that turns busy is announced (event 249) to the screen.
 */
public class AudiometryHelper {
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!ConnectionState.isBusy()) {
                DeviceCommands.readChipState(EarSide.Right);
                DeviceCommands.readChipState(EarSide.Left);
            }
            HandlerHolder.getHandler().postDelayed(this, 3000);
        }
    };

    public AudiometryHelper(Context context) {
    }

    public void start() {
        stop();
        HandlerHolder.getHandler().postDelayed(poll, 3000);
    }

    public void stop() {
        HandlerHolder.getHandler().removeCallbacks(poll);
    }

    /** Stops the test tone on every online ear. */
    public static void stopTest() {
        DeviceCommands.stopAudiometry();
    }
}
