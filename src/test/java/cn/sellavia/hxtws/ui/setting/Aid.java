package cn.sellavia.hxtws.ui.setting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

/** Test helpers: the simulated aid, clicks past the repeat guard, frames the aid got. */
final class Aid {
    static SimulatedHearingAid connect(EarSide side) {
        return SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), side);
    }

    static void unplug() {
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    /** Lets the link work until the condition holds (or about 6 s passed); returns it. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) SimulatedHearingAid.settle();
        return condition.getAsBoolean();
    }

    /** Until the toast of that text was shown. */
    static boolean toasted(String text) {
        return until(() -> org.robolectric.shadows.ShadowToast.showedToast(text));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        idle();
    }

    /** Frames of that command id and ear the aid received. */
    static int count(SimulatedHearingAid aid, EarSide ear, int id) {
        int n = 0;
        for (byte[] f : aid.received) {
            if (f[1] == (byte) ear.mValue && ((f[2] & 0xFF) << 8 | (f[3] & 0xFF)) == id) n++;
        }
        return n;
    }

    /** Write frames of that command id and ear the aid received. */
    static int writes(SimulatedHearingAid aid, EarSide ear, int id) {
        int n = 0;
        for (byte[] f : aid.received) {
            if (f[1] == (byte) ear.mValue && f[4] == hearing.device.sdk.core.DeviceCommands.TYPE_WRITE
                    && ((f[2] & 0xFF) << 8 | (f[3] & 0xFF)) == id) n++;
        }
        return n;
    }

    /** The last frame of that command id the aid received. */
    static byte[] last(SimulatedHearingAid aid, int id) {
        byte[] last = null;
        for (byte[] f : aid.received) {
            if (((f[2] & 0xFF) << 8 | (f[3] & 0xFF)) == id) last = f;
        }
        return last;
    }
}
