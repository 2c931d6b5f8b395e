/*
 * Shows the scene reported by the connected hearing device, with a matching icon, in a square
 * window at the bottom of the screen. After creation a CountdownTimer is scheduled. Each tick
 * picks a connected ear and calls showResult, which shows the recognizing text and, 1.5 s later,
 * sends a SCENE parameter request through the shared handler. The reply arrives as a byte-array
 * event and is turned into a name and an icon. Detaching unregisters from the event bus and
 * cancels both the timer and any request still waiting.
 */
package cn.sellavia.hxtws.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.CountdownTimer;
import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
  * <pre>
 *      desc: 情景识别
  * </pre>
 */
public class SceneDialog extends AlertDialog {

    private TextView sceneNameView;
    private Context context;
    private CountdownTimer timer;

    /**
     * Indexed by scene code minus one, so code 1 uses the first icon, while the name array is
     * indexed by the code itself.
     */
    private static final int sceneIcons[] = {
            R.drawable.ic_scene_item_common,
            R.drawable.ic_scene_item_noisy,
            R.drawable.ic_scene_item_wind_noise,
            R.drawable.ic_scene_item_tv,
    };

    /**
     * The context must be an Activity, because onCreate casts it to one.
     */
    protected SceneDialog(Context context) {
        super(context);
        this.context = context;
    }

    private class SceneCloseClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.ivClose:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Stops both sources of requests: the timer and any request still queued in the handler.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        HandlerHolder.getHandler().removeMessages(2105865);
    }

    private void showResult(final EarSide side) {
        showRecognizing();
        // Only the newest request waits; an earlier one still queued is dropped before this one is
        // posted.
        HandlerHolder.getHandler().removeMessages(2105865);
        Message msg = HandlerHolder.getHandler().obtainMessage();
        msg.what = 2105865;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                DeviceCommands.requestParam(side, DeviceCommands.SCENE);
            }
        };
        HandlerHolder.getHandler().sendMessageDelayed(msg, 1500);
    }

    private void initViews() {

        sceneNameView = findViewById(R.id.tvSceneName);
        findViewById(R.id.ivClose).setOnClickListener(new SceneCloseClickHandler());

        startRecognition();
    }

    private void showRecognizing() {
        sceneNameView.setText(R.string.recognizing);
        ResUtil.setDrawables(sceneNameView, 0, 0, 0, 0);
    }

    private void startRecognition() {
        // Clearing first means a restart never leaves two timers sending requests.
        stopTimer();
        timer = new CountdownTimer();
        timer.schedule(1500, 4000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long duration) {
                EarSide side = null;
                // With both ears connected the right ear is asked, the same as when only the right
                // ear is connected; the left ear is asked only when it is the sole connection.
                if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
                    side = EarSide.Right;
                } else if (ConnectionState.isRightConnected()) {
                    side = EarSide.Right;
                } else if (ConnectionState.isLeftConnected()) {
                    side = EarSide.Left;
                }
                // Nothing is requested or shown on this tick while neither ear is connected.
                if (side == null) {
                    DeviceBusyChecker.log("没连接，识别什么...");
                    return;
                }
                showResult(side);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setGravity(Gravity.BOTTOM);
        Activity activity = (Activity) context;
        DisplayMetrics d = StringUtils.getDisplayMetrics(activity);
        // The window is a square with the screen width on each side, e.g. 1080 × 1080 px.
        w.setLayout(d.widthPixels, d.widthPixels);
        setContentView(R.layout.dialog_scene);
        setCanceledOnTouchOutside(false);
        initViews();
        EventBusPoster.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusPoster.unregister(this);
        stopTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus event) {
        switch (event.eventType) {
            case 240:
                byte[] data = (byte[]) event.data;
                // Bytes 2 and 3 hold the command, high byte first: 0x12 and 0x34 give 0x1234.
                // Replies for any other command are ignored.
                int cmd = StringUtils.toUnsigned(data[2]) << 8 | StringUtils.toUnsigned(data[3]);
                if (cmd != DeviceCommands.SCENE) {
                    return;
                }
                // The scene code sits in byte 5, so packets shorter than six bytes are dropped.
                if (data.length < 6) return;
                int scene = StringUtils.toUnsigned(data[5]);

                String[] sceneNames = ResUtil.getStringArray(R.array.algorithm_state_scene);
                // Code 0, and any code at or beyond the name array's length, falls back to the
                // recognizing state. For example, code 2 shows names[2] with the second icon.
                if (scene > 0 && scene < sceneNames.length) {
                    sceneNameView.setText(sceneNames[scene]);
                    ResUtil.setDrawables(sceneNameView, 0, 0, 0, sceneIcons[scene - 1]);
                } else {
                    showRecognizing();
                }
                break;
        }
    }
}
