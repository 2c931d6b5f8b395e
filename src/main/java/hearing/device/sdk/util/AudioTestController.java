package hearing.device.sdk.util;

import android.app.Activity;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import cn.sellavia.hxtws.dialog.DetectAndInitDeviceDialog;
import cn.sellavia.hxtws.entity.VOSwitchSideObj;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;

/**
 * Readies the device for a screen: reads the whole profile of each online ear (right first, or only
 * the ear given) while DetectAndInitDeviceDialog shows the progress. The queue draining (247) is
 * success; a lost link (226) or a connect timeout (229) is failure.
 */
public class AudioTestController {
    private final Activity activity;
    private final EarSide side;
    private final DeviceConnectionCallback callback;
    private DetectAndInitDeviceDialog dialog;
    private boolean running;

    public interface DeviceConnectionCallback {
        void onSuccess();

        void onFailure();

        /** The reading moved on to this ear. */
        void onSideChanged(EarSide side);
    }

    public AudioTestController(Activity activity, EarSide side, DeviceConnectionCallback callback) {
        this.activity = activity;
        this.side = side;
        this.callback = callback;
    }

    public AudioTestController(Activity activity, DeviceConnectionCallback callback) {
        this(activity, null, callback);
    }

    /** @return true when reading started (one of onSuccess / onFailure follows); false when no ear is online or the link is busy. */
    public boolean start() {
        List<EarSide> ears = new ArrayList<>();
        for (EarSide ear : new EarSide[]{EarSide.Right, EarSide.Left}) {
            if ((side == null || side == ear) && ConnectionState.isConnected(ear)) ears.add(ear);
        }
        if (running || ears.isEmpty() || ConnectionState.isBusy()) return false;
        running = true;
        EventBusPoster.register(this);
        int steps = DeviceCommands.readProfile(ears.get(0));
        dialog = new DetectAndInitDeviceDialog(activity, ears.get(0), steps, null);
        dialog.show();
        for (int i = 1; i < ears.size(); i++) {
            DeviceCommands.prepareWrite(ears.get(i), steps);
            DeviceCommands.readProfile(ears.get(i));
        }
        return true;
    }

    public void release() {
        running = false;
        EventBusPoster.unregister(this);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus event) {
        if (!running) return;
        switch (event.eventType) {
            case 250:
                callback.onSideChanged(((VOSwitchSideObj) event.data).side);
                break;
            case 247:
                release();
                callback.onSuccess();
                break;
            case 226:
            case 229:
                release();
                callback.onFailure();
                break;
        }
    }
}
