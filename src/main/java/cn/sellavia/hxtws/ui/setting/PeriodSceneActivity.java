/*
 * Polls the scene parameter from the connected earpieces at an interval the user picks, and shows
 * each reply. The seek bar sets the interval. The radio group starts a LoopTimer whose ticks
 * request the scene value from each connected side. Replies come back as event-bus messages of
 * type 240. The handler keeps only scene replies, maps the level byte to a name from a string
 * array and writes the raw packet, the level and the name into the status text.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import base.android.app.common.utils.LoopTimer;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

public class PeriodSceneActivity extends BaseActivity {
    private TextView periodText;
    private TextView statusText;
    private AppCompatSeekBar periodSeekBar;
    /**
     * Null whenever polling is off; stopTimer both stops it and clears it, so it can be called
     * repeatedly.
     */
    private LoopTimer timer;

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);
        // Only type-240 events are handled, and their data is cast straight to a byte array.
        if (event.eventType != 240) {
            return;
        }
        byte[] data = (byte[]) event.data;
        int length = data.length;
        // Byte 5 is read below, so anything shorter than 6 bytes is dropped before any index is
        // touched.
        if (length < 6) {
            return;
        }
        // Command id is stored big-endian in bytes 2 and 3
        int command = StringUtils.toUnsigned(data[2]) << 8 | StringUtils.toUnsigned(data[3]);
        // Replies for any other command share the event type and are ignored here.
        if (command != DeviceCommands.SCENE) {
            return;
        }
        // The level is read unsigned, 0 to 255, and used as an index into the name array; for
        // example level 2 with four names shows the third name, while level 7 shows "undefined".
        int level = StringUtils.toUnsigned(data[5]);
        String[] nameList = ResUtil.getStringArray(R.array.algorithm_state_scene);
        String levelName;
        if (level < nameList.length) {
            levelName = nameList[level];
        } else {
            levelName = "undefined";
        }
        // The status line is the whole packet in hex, then the numeric level and its name.
        String text = StringUtils.format("%s\n[数值:%d][%s]", StringUtils.toHex(data), level, levelName);
        statusText.setText(text);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    private void startTimer() {
        // Stopping first means pressing start again replaces the running timer instead of leaving
        // two polling at once.
        stopTimer();
        timer = new LoopTimer();
        // Progress is zero-based, so the +1 keeps the period above zero: progress 0 gives 1000 ms,
        // and progress 4 gives 5000 ms.
        long period = (periodSeekBar.getProgress() + 1) * 1000L;
        timer.start(0, period, new LoopTimer.Callback() {
            @Override
            public void onTick(long loopCount) {
                // Connection state is checked on every tick, so a side that drops mid-polling is
                // skipped until it reconnects.
                if (ConnectionState.isLeftConnected()) {
                    DeviceCommands.requestParam(EarSide.Left, DeviceCommands.SCENE);
                }
                if (ConnectionState.isRightConnected()) {
                    // The 220 ms pause runs before every right-side request, even when the left
                    // side is not connected.
                    StringUtils.sleep(220);
                    DeviceCommands.requestParam(EarSide.Right, DeviceCommands.SCENE);
                }
            }
        });
    }

    private void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        showToolbarLeft();
        RadioGroup radioGroup = findView(R.id.rgStatus);
        periodSeekBar = findView(R.id.sbPeriod);
        periodSeekBar.setOnSeekBarChangeListener(new PeriodSeekListener());
        periodText = findView(R.id.tvPeriod);
        statusText = findView(R.id.tvShow);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStart) {
                    // Period is locked while polling runs
                    periodSeekBar.setOnSeekBarChangeListener(null);
                    startTimer();
                } else if (checkedId == R.id.rbStop) {
                    // A fresh listener is attached so the period label follows the bar again once
                    // polling stops.
                    periodSeekBar.setOnSeekBarChangeListener(new PeriodSeekListener());
                    stopTimer();
                }
            }
        });
    }

    private class PeriodSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows progress + 1 seconds, the same interval startTimer derives from the bar.
            periodText.setText(StringUtils.format("间隔：%d秒", progress + 1));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_period_scene;
    }

    @Override
    protected int getTitleId() {
        return R.string.scene;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling so no requests are sent after the screen is gone.
        stopTimer();
    }
}
