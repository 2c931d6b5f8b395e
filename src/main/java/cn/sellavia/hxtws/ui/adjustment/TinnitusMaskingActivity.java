/*
 * Plays a masking sound on a hearing device and draws its level curve on a chart. Choosing an ear
 * loads that ear's stored profile, which sets the sound and the volume and then refreshes the
 * highlight and the chart. Tapping one of three sound views, or letting go of the volume bar after
 * a drag, sends a play command. The shared fields ear, selectedSound and volumeSeekBar tie the
 * listeners together. initView must assign the views and listeners before syncEarSelection checks
 * a radio button, because that check runs the ear listener, which reads volumeSeekBar.
 */
package cn.sellavia.hxtws.ui.adjustment;

import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.ConnectionState;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.sandy.guoguo.babylib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 耳鸣掩蔽
 */

public class TinnitusMaskingActivity extends BaseActivity {
    /**
     * Each sound has eight levels, plotted at x = 0..7. All three arrays must be as long as
     * DARK_NOISE_LEVELS, because updateChart sizes its buffer from it. Values stay within the 0
     * and 80 passed to DeviceBusyChecker.setupChart.
     */
    private final static int[] DARK_NOISE_LEVELS = { 80, 72, 64, 61, 64, 40, 32, 40 };
    /**
     * Curve for sound id 3, which initView maps to the streams view.
     */
    private final static int[] STREAMS_LEVELS = { 48, 56, 61, 64, 80, 61, 45, 40 };
    /**
     * Curve for sound id 0, which initView maps to the cicada view.
     */
    private final static int[] CICADA_TWEET_LEVELS = { 16, 29, 24, 48, 40, 56, 72, 64 };

    //region 控件
    private RadioGroup earRadioGroup;
    private RadioButton leftEarRadio;
    private RadioButton rightEarRadio;

    private LineChart chart;
    /**
     * Keys are the sound ids 0, 2 and 3 that are sent to DeviceCommands.play and switched on in
     * updateChart. They are not view positions.
     */
    private Map<Integer, TextView> soundViews = new HashMap<>();
    private AppCompatImageView playButton;
    /**
     * Stays null until a radio button is checked. Every play path returns early while it is null.
     */
    public EarSide ear;
    private AppCompatSeekBar volumeSeekBar;
    /**
     * -1 means no sound is chosen. The value comes from the profile or from a tap on a sound view.
     */
    private int selectedSound = -1;
    //endregion

    @Override
    protected int getTitleId() {
        return R.string.tinnitus_masking;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tinnitus_masking;
    }

    /**
     * 放音类型发生变化
     */
    private void updateSoundSelection() {
        // At most one view is selected at a time here, so the loop stops at the first selected
        // view it finds.
        for (TextView view : soundViews.values()) {
            if (view.isSelected()) {
                view.setSelected(false);
                break;
            }
        }
        // A profile sound id with no view, such as -1 or 1, leaves every view unselected and the
        // chart unchanged.
        if (selectedSound != -1 && soundViews.containsKey(selectedSound)) {
            soundViews.get(selectedSound).setSelected(true);
            playButton.setSelected(true);

            updateChart(); // 更新图表
        }
    }

    /**
     * 更新图表数据
     */
    private void updateChart() {
        // The buffer is eight zeros by default, so any id other than 0, 2 or 3 plots a flat line
        // at 0.
        int[] levels = new int[DARK_NOISE_LEVELS.length];
        switch (selectedSound) {
            case 0:
                System.arraycopy(CICADA_TWEET_LEVELS, 0, levels, 0, CICADA_TWEET_LEVELS.length);
                break;
            case 2:
                System.arraycopy(DARK_NOISE_LEVELS, 0, levels, 0, DARK_NOISE_LEVELS.length);
                break;
            case 3:
                System.arraycopy(STREAMS_LEVELS, 0, levels, 0, STREAMS_LEVELS.length);
                break;
        }

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            // Scales each level by the bar's fill fraction. For example, level 64 at progress 50
            // of max 100 gives 64 × 50 / 100 = 32.
            entries.add(new Entry(i, levels[i] * 1.0f * volumeSeekBar.getProgress() / volumeSeekBar.getMax()));
        }

        LineDataSet dataSet = DeviceBusyChecker.createDataSet(entries, ResUtil.getColor(R.color.gray), ResUtil.getString(R.string.tinnitus_masking));
        dataSet.setDrawFilled(true);// 启用填充
        // The alpha runs from 0 to 255, so 10 gives a faint fill.
        dataSet.setFillAlpha(10);// 填充不透明度

        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);
        chart.invalidate();
    }

    //region 加载 个性化调存的数据
    private void loadEarSettings() {
        ProfileValue profile = ProfileManager.getInstance().getProfile(ear);
        if (profile == null) {
            ToastUtil.show("对象为空，不能加载耳鸣数据");
            return;
        }
        selectedSound = -1;
        // The id is taken from the profile as it is; updateSoundSelection ignores ids that have no
        // view.
        selectedSound = profile.sound;

        // Clamps the stored volume into the bar's range: 120 with max 100 becomes 100, and -5
        // becomes 0. setProgress then reaches onProgressChanged with fromUser false, so the chart
        // redraws but no sound is played.
        int newVolume = Math.max(Math.min(profile.volume, volumeSeekBar.getMax()), 0);
        volumeSeekBar.setProgress(newVolume);
        updateSoundSelection();
    }

    // 图表配置
    private void setupChart() {
        chart = findView(R.id.chartData);
        // The y range of 0 to 80 matches the highest value in the level arrays.
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 0, 80, false);
        // Gives the chart an empty data object until the first updateChart call.
        chart.setData(new LineData());
    }

    @Override
    protected void initView() {
        showBackButton();

        earRadioGroup = findView(R.id.rgDevice);
        leftEarRadio = findView(R.id.rbLeft);
        rightEarRadio = findView(R.id.rbRight);
        // The listener is registered before syncEarSelection checks a button, so that first check
        // loads the ear's settings.
        earRadioGroup.setOnCheckedChangeListener(new EarSelectListener());

        setupChart();
        playButton = findView(R.id.ivPlay);
        playButton.setOnClickListener(new PlayClickListener());

        TextView darkNoiseView = findView(R.id.tvDarkNoise);
        TextView cicadaView = findView(R.id.tvCicadaTweet);
        TextView streamsView = findView(R.id.tvStreams);
        // These ids must match the cases in updateChart and SoundClickListener.
        soundViews.put(2, darkNoiseView);
        soundViews.put(0, cicadaView);
        soundViews.put(3, streamsView);
        for (TextView v : soundViews.values()) {
            // Each view gets its own listener instance. They share state only through the
            // activity's fields.
            v.setOnClickListener(new SoundClickListener());
        }

        AppCompatTextView volumeText = findView(R.id.tvVolume);
        volumeSeekBar = findView(R.id.sbVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether the last progress change came from the user, so
            // onStopTrackingTouch plays only after a real drag.
            boolean fromUser;// 是否是 用户调用的 如果是用户调用的就去 发放声音

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes from loadEarSettings also pass through this method.
                volumeText.setText(String.valueOf(progress)); // 实时更新显示
                this.fromUser = fromUser;
                updateChart();                               // 实时更新图表
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ear == null) {
                    ToastUtil.show("先点击-->选择左/右耳");
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 只有 用户调整的 并且 没处于忙的状态下 并且 选择了对应的耳朵 才播放
                if (fromUser && !ConnectionState.isBusy() && null != ear && selectedSound != -1) {
                    // Plays once when the thumb is released, not at every progress step.
                    DeviceCommands.play(ear, selectedSound, seekBar.getProgress());
                }
            }
        });

        // Must run last, because the radio check it triggers calls loadEarSettings, which uses
        // volumeSeekBar and playButton.
        syncEarSelection();
    }
    //end region

    /**
     * 1.点击左耳，右耳 切换
     */
    private class EarSelectListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Each side has its own timestamp. A repeat check event for the same side within 200 ms is
         * dropped.
         */
        private long lastLeftTime;
        private long lastRightTime;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rbLeft:
                    // For example, left checked at 1000 ms and again at 1150 ms gives a gap of
                    // 150, which is under 200, so the second event only shows a toast.
                    if (System.currentTimeMillis() - lastLeftTime < 200) {
                        ToastUtil.show("左 解决触发两次");
                        return;
                    } else {
                        lastLeftTime = System.currentTimeMillis();
                        ear = EarSide.Left;
                        loadEarSettings();
                    }
                    break;
                case R.id.rbRight:
                    if (System.currentTimeMillis() - lastRightTime < 200) {
                        ToastUtil.show("右 解决触发两次");
                        return;
                    } else {
                        lastRightTime = System.currentTimeMillis();
                        ear = EarSide.Right;
                        loadEarSettings();
                    }
                    break;
            }
        }
    }

    /**
     * 2.播放 或者 停止
     */
    private class PlayClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            if (v.getId() == R.id.ivPlay) {
                // The toggle happens before the guard below, so the icon can flip even when no
                // command is sent.
                playButton.setSelected(!playButton.isSelected());
            }
            if (ConnectionState.isBusy() || ear == null || selectedSound == -1) {
                return;
            }
            if (playButton.isSelected()) {
                DeviceCommands.play(ear, selectedSound, volumeSeekBar.getProgress());
            } else {
                DeviceCommands.stop(ear);
            }
        }
    }

    /**
     * 3.切换放音
     */
    private class SoundClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            // Dark noise is 2, cicada is 0 and streams is 3, matching the keys in soundViews.
            switch (v.getId()) {
                case R.id.tvDarkNoise:
                    selectedSound = 2;
                    break;
                case R.id.tvCicadaTweet:
                    selectedSound = 0;
                    break;
                case R.id.tvStreams:
                    selectedSound = 3;
                    break;
            }

            // On an early return, selectedSound keeps the new id, but the highlight and chart stay
            // stale until the next updateSoundSelection.
            if (ConnectionState.isBusy() || ear == null || selectedSound == -1) {
                return;
            }
            updateSoundSelection();
            // Plays at the bar's current progress.
            DeviceCommands.play(ear, selectedSound, volumeSeekBar.getProgress());
        }
    }

    //region 耳朵切换的工具
    private void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    private void syncEarSelection() {
        // finish does not return, so the branches below still run. With no side connected, none of
        // them matches.
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            finish();
        }

        if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            // When both sides are connected, the left ear is the default.
            earRadioGroup.check(R.id.rbLeft);
        } else if (ConnectionState.isRightConnected()) {
            // With one side connected, the other side's button is hidden and the connected side is
            // checked.
            leftEarRadio.setVisibility(View.GONE);
            earRadioGroup.check(R.id.rbRight);
        } else if (ConnectionState.isLeftConnected()) {
            rightEarRadio.setVisibility(View.GONE);
            earRadioGroup.check(R.id.rbLeft);
        }
    }
    //endregion
}
