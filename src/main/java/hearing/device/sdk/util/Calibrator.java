package hearing.device.sdk.util;

import android.app.Activity;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import base.android.app.common.utils.HandlerHolder;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;

/**
 * The closing device step of a test or a write: stops any test tone so the aid (the given ear, or
 * every online ear) is back in normal use. The queue draining (247) confirms; a lost link (226) or a
 * connect timeout (229) cancels. With no ear online there is nothing to restore, so it confirms.
 */
public class Calibrator {
    private final EarSide side;
    private final CalibratorListener listener;
    private boolean running;

    public interface CalibratorListener {
        void onConfirm();

        void onCancel();
    }

    public Calibrator(Activity activity, CalibratorListener listener) {
        this(activity, null, listener);
    }

    public Calibrator(Activity activity, EarSide side, CalibratorListener listener) {
        this.side = side;
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        EventBusPoster.register(this);
        boolean sent = false;
        for (EarSide ear : new EarSide[]{EarSide.Right, EarSide.Left}) {
            if ((side == null || side == ear) && ConnectionState.isConnected(ear)) {
                DeviceCommands.stopTest(ear);
                sent = true;
            }
        }
        if (!sent) HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                finish(true);
            }
        });
    }

    public void release() {
        running = false;
        EventBusPoster.unregister(this);
    }

    private void finish(boolean ok) {
        if (!running) return;
        release();
        if (ok) listener.onConfirm();
        else listener.onCancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus event) {
        if (event.eventType == 247) finish(true);
        else if (event.eventType == 226 || event.eventType == 229) finish(false);
    }
}
