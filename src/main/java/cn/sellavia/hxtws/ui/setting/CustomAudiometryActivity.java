/*
 * Plays test tones of a typed frequency on the connected earbuds. initView wires the views and
 * calls initTester, which creates an AudioTestController and starts it. Until that controller's
 * callback reports success or failure, the initializing flag makes playTone and the seek bars show
 * a wait notice instead. Each tone uses the frequency from etHZ, a gain and duration mapped from
 * the two seek bars, and whether rbTulips is checked. exitActivity is overridden so that it starts
 * a Calibrator, and the base exit runs only once the calibrator confirms. onDestroy releases both
 * helpers.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.Calibrator;
import hearing.device.sdk.util.ConnectionState;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import base.android.app.common.listener.ViewClickListener;

import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;

public class CustomAudiometryActivity extends BaseActivity {

    private EditText etHZ;
    private RadioGroup rgRubber;
    private TextView tvToneDuration;
    private AppCompatSeekBar sbDuration;
    private AppCompatSeekBar sbVolume;
    private TextView tvVolume;
    private AudioTestController toneTester;
    private Calibrator calibrator;

    /**
     * 设备忙碌中，需等待
     */
    private boolean initializing;
    /**
     * 正在销毁
     */

    private boolean destroying;


    /**
     * Shared by both seek bars, which it tells apart by view id. The label formulas here must
     * match the ones in playTone, so the value shown is the one sent.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.sbDuration) {// 时长发生变化
                tvToneDuration.setText(StringUtils.format("时长：%d", progress + 1));// 时长从1开始
            } else if (seekBar.getId() == R.id.sbVolume) {// 音量发生变化
                // Each step adds 5, so progress 0 shows 25 and progress 3 shows 40.
                tvVolume.setText(StringUtils.format("音量：%d", progress * 5 + 25));// 音量从25开始
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Only a notice is shown. The drag itself is not blocked, so the value can still
            // change while the device is busy.
            if (initializing) {
                ToastUtil.show(R.string.initializing_device_and_wait);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (initializing) {
                ToastUtil.show(R.string.initializing_device_and_wait);
            }
        }
    };

    /**
     * 初始化管理耳机音频播放的{@link #toneTester}实例
     */
    private void initTester() {
        // The controller is built once and kept until releaseTester sets it to null. A later call
        // reuses it and only calls start again.
        if (toneTester == null) {
            toneTester = new AudioTestController(this, null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSideChanged(EarSide side) { } //该方法用不到

                @Override
                public void onSuccess() {
                    initializing = false;
                }

                @Override
                public void onFailure() {
                    initializing = false;
                }
            });
        }
        // initializing holds the result of start and is cleared by either callback. While it is true,
        // playTone sends nothing.
        initializing = toneTester.start();
    }

    /**
     * 释放管理耳机音频播放的{@link #toneTester}实例
     */
    private void releaseTester() {
        // Clearing the field after release lets a later initTester build a new controller. It also
        // keeps a second releaseTester call from releasing the same instance again.
        if (toneTester != null) {
            toneTester.release();
            toneTester = null;
        }
    }


    /**
     * 播放音频
     */

    private void playTone() {
        if (initializing) {//设备忙碌时，提示用户等待
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        String strFrequency = StringUtils.getText(etHZ);//获取频率值
        if (TextUtils.isEmpty(strFrequency)) {//检测频率值是否为空
            ToastUtil.show("频率不能为空");
            return;
        }
        int frequency = Integer.parseInt(strFrequency);//把频率string转int
        // Uses the same mappings as the seek bar labels: volume progress 3 gives gain 40, and
        // duration progress 0 gives 1.
        int gain = sbVolume.getProgress() * 5 + 25;
        int duration = sbDuration.getProgress() + 1;
        // With both sides connected, the tone goes to the left and then the right. With neither
        // connected, nothing is sent and no notice is shown.
        if (ConnectionState.isLeftConnected()) {
            DeviceCommands.playTone(EarSide.Left, frequency, gain, duration,  rgRubber.getCheckedRadioButtonId() == R.id.rbTulips);
        }
        if (ConnectionState.isRightConnected()) {
            DeviceCommands.playTone(EarSide.Right, frequency, gain, duration,  rgRubber.getCheckedRadioButtonId() == R.id.rbTulips);
        }
    }

    private void releaseCalibrator() {
        if (calibrator != null) {
            calibrator.release();
            calibrator = null;
        }
    }

    /**
     * 启动{@link #calibrator}，完成后退出页面
     */
    private void startCalibrator() {
        // Set before the calibrator starts, so further back presses only show a notice. A
        // calibrator failure clears it, so the page can be left by trying again.
        destroying = true;
        calibrator = new Calibrator(this, new Calibrator.CalibratorListener() {
            @Override
            public void onConfirm() {
                // Calls the base class exitActivity directly, so the override below and its
                // destroying check are skipped.
                CustomAudiometryActivity.super.exitActivity();
            }

            @Override
            public void onCancel() {
                destroying = false;
            }
        });
        calibrator.start();
    }


    // 左上角显示后退按钮
    private void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }


    @Override
    protected void exitActivity() {
        // The first call starts calibration. While destroying stays true, later calls only log a
        // message and return.
        if (destroying) {//如果是正在销毁状态，提示用户
            ToastUtil.log("等会吧，已经在销毁了...");
            return;
        }
        startCalibrator();
    }

    @Override
    protected void initView() {
        showBackButton();
        rgRubber = findView(R.id.rgRubber);
        etHZ = findView(R.id.etHZ);
        tvToneDuration = findView(R.id.tvToneDuration);
        sbDuration = findView(R.id.sbDuration);
        sbDuration.setOnSeekBarChangeListener(seekBarListener);
        tvVolume = findView(R.id.tvVolume);
        sbVolume = findView(R.id.sbVolume);
        sbVolume.setOnSeekBarChangeListener(seekBarListener);
        findView(R.id.btnPlayTone).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                playTone();
            }
        });
        initTester();
    }

    @Override
    protected void onDestroy() {
        // Both helpers are released after the base onDestroy, whether or not calibration has
        // finished.
        super.onDestroy();
        releaseTester();
        releaseCalibrator();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_custom_audiometry;
    }

    @Override
    protected int getTitleResId() {
        return R.string.customer_audiometry;
    }
}
