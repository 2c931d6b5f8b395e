/*
 * Runs the uncomfortable loudness test on the connected earpiece. The device is initialized first.
 * After init succeeds, a connection monitor is started and a delayed message is queued carrying a
 * task that sets prepared and starts the test through the presenter. During the test the user taps
 * the too-noisy button, which is throttled to once per 1.8 seconds. Presenter callbacks drive the
 * progress, the per-ear result dialog and the finish. Leaving goes through exitActivity, which is
 * blocked during init and after exit has begun, then stops the test and asks for confirmation.
 * initializingDevice, prepared, destroying and stopped are the shared flags that decide which of
 * these steps may run.
 */
package cn.sellavia.hxtws.ui.audiometry;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.AudiometryHelper;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.Calibrator;
import hearing.device.sdk.util.ConnectionState;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.AudiometryResultDialog;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.VOProfileCollectionUser;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.UncomfortableThresholdPresenter;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.UncomfortableThresholdView;

import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class UncomfortableThresholdActivity extends MVPBaseActivity<UncomfortableThresholdPresenter> implements UncomfortableThresholdView {
    private ImageView deviceImage;
    private TextView progressText;
    private ProgressBar progressBar;
    private GifDrawable animationDrawable;
    private Button heardButton;
    private VOProfileCollectionUser profile;
    private Calibrator exitCalibrator;

    private AudiometryResultDialog resultDialog;

    //1.8秒内禁止再次点击
    private long lastClickTime = 0L;

    //是否已经准备好进行阈值测试了
    private boolean prepared;
    //是否正要销毁，退出测试了
    private boolean destroying;
    //是否已经停止在后台了（锁屏或者进入后台了）
    private boolean stopped;

    private class HeardClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            // For example, a tap at 1000 ms followed by one at 2500 ms is 1500 ms apart, less than
            // 1800, so the second is rejected.
            if (System.currentTimeMillis() - lastClickTime < 1800) {
                ToastUtil.show(R.string.click_too_fast);
                return;
            }
            lastClickTime = System.currentTimeMillis();
            presenter.onTooNoisy();
        }
    }


    @Override
    protected void initView() {
        initToolbar();
        profile = getIntent().getParcelableExtra("_DATA ");
        ToastUtil.log("\u4f20\u8fc7\u6765\u7684\u91c7\u96c6\u5bf9\u8c61:%s", profile == null ? "null" : profile.toString());
        deviceImage = findView(R.id.ivDevice);
        // The right ear wins when both are connected. With neither connected, no image or title is
        // set here.
        if (ConnectionState.isRightConnected()) {
            deviceImage.setImageResource(R.drawable.ic_right_ear_disconnected);
            setTitleText(R.string.audiometry_right_uncomfortable_threshold);
        } else if (ConnectionState.isLeftConnected()) {
            deviceImage.setImageResource(R.drawable.ic_left_ear_disconnected);
            setTitleText(R.string.audiometry_left_uncomfortable_threshold);
        }

        GifImageView gif = findView(R.id.gifAudiometryAnimation);
        try {
            animationDrawable = new GifDrawable(getResources(), R.drawable.gif_audiometry);
        } catch (IOException e) {
            e.printStackTrace();
        }
        gif.setBackground(animationDrawable);

        progressText = findView(R.id.tvProgress);
        progressBar = findView(R.id.pbProgress);
        heardButton = findView(R.id.btnIHeard);
        heardButton.setText(R.string.too_noisy);
        // Stays disabled until tryStartAudiometry actually starts the test, and is disabled again
        // in onTestFinish.
        heardButton.setEnabled(false);
        heardButton.setOnClickListener(new HeardClickListener());

        initDevice();
    }

    @Override
    public void showResultDialog(int score, int testResultId, ArrayList<MdlAudiometryItem> list) {
        resultDialog = new AudiometryResultDialog(this,
                score, testResultId, list, new AudiometryResultDialog.ConfirmListener() {
            @Override
            public void confirm() {
                ToastUtil.log("\u70b9\u51fb\u4e86AudiometryResultDialog--clickGo");
            }
        });
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog always resumes the test for this result id. Id 12 also
                // switches the screen to the left ear.
                presenter.continueTest(testResultId);
                if (testResultId == 12) {
                    deviceImage.setImageResource(R.drawable.ic_left_ear_disconnected);
                    setTitleText(R.string.audiometry_left_uncomfortable_threshold);
                }
            }
        });
        resultDialog.show();
    }

    @Override
    public void onEventBusMessage(MdlEventBus busEvent) {
        super.onEventBusMessage(busEvent);
        int eventType = busEvent.eventType;
        if (eventType == 226
                || eventType == 229) {
            finish();
        } else if (eventType == 249) {
            // The event data is cast to Integer, so event 249 must carry one. Only values 2 and 3
            // stop the test.
            int value = (Integer) busEvent.data;
            if (value == 2
                    || value == 3) {
                ToastUtil.log("\u8bbe\u5907\u5fd9\u4e86\uff0c\u4e0d\u80fd\u6d4b\u542c\u4e86");
                ToastUtil.show(R.string.device_busy_can_not_audiometry);
                exitActivity();
            }
        }
    }

    protected void initToolbar() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected int getTitleId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activiyt_uncomfortable;
    }

    @Override
    protected UncomfortableThresholdPresenter createPresenter() {
        return new UncomfortableThresholdPresenter(this);
    }

    @Override
    public void onTestFinish(ArrayList<MdlAudiometryItem> list) {
        updateProgress(100);
        stopAnimation();
        // The log call dereferences list, so it must not be null.
        ToastUtil.log("\u6d4b\u542c\u5b8c\u6210\uff0c\u4e0d\u8212\u9002\u9608\u7ed3\u679c\u4e3a:%s", list.toString());
        heardButton.setEnabled(false);
        // When the screen is in the background, the result screen is not opened. exitActivity stops
        // the test and asks to exit instead.
        if (stopped) {
            exitActivity();
        } else {
            Intent intent = new Intent(this, UncomfortableThresholdResultActivity.class);
            intent.putExtra("_DATA ", profile);
            intent.putParcelableArrayListExtra("_CONTENT", list);
            startActivity(intent);
            finish();
        }
    }

    private void stopAnimation() {
        // The reference is cleared only when the gif was playing. A stopped gif keeps its
        // drawable.
        if (stopGifIfPlaying()) {
            animationDrawable = null;
        }
    }

    @Override
    public void updateProgress(double percent) {
        // For example, 37.56 shows as "37.6%" while the bar gets the truncated value 37.
        progressText.setText(StringUtils.format("%.1f%%", percent));
        progressBar.setProgress((int) percent);
    }

    @Override
    protected void exitActivity() {
        // Back and exit requests are ignored while the device initializes, and again once
        // showExitConfirm has set destroying.
        if (initializingDevice) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }

        if (destroying) {
            ToastUtil.log("\u7b49\u4f1a\u5427\uff0c\u5df2\u7ecf\u5728\u9500\u6bc1\u4e86...");
            return;
        }

        DeviceCommands.stopAudiometry();
        showExitConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the test. If the screen turned off, onStop would set stopped
        // and the finish would become an exit.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDeviceInitializer();
        releaseExitCalibrator();
        stopAnimation();
        dismissResultDialog();
        stopDeviceMonitor();

        // Removes the pending start message, so the delayed task cannot start a test after
        // destroy.
        HandlerHolder.getHandler().removeMessages(2230529);
    }

    private void dismissResultDialog() {
        Dialog dlg = resultDialog;
        if (dlg != null) {
            if (dlg.isShowing()) {
                dlg.cancel();
            }
            resultDialog = null;
        }
    }

    private boolean stopGifIfPlaying() {
        GifDrawable d = this.animationDrawable;
        if (d != null && d.isPlaying()) {
            d.stop();
            return true;
        }
        return false;
    }

    private void releaseExitCalibrator() {
        if (exitCalibrator != null) {
            exitCalibrator.release();
            exitCalibrator = null;
        }
    }

    private void showExitConfirm() {
        // Set before the confirm starts, and onCancel does not reset it. After a cancel, later
        // exit requests therefore only log.
        destroying = true;
        exitCalibrator = new Calibrator(this, new Calibrator.CalibratorListener() {
            @Override
            public void onConfirm() {
                // Confirm goes to the base exitActivity, which skips this class's initializing and
                // destroying checks.
                UncomfortableThresholdActivity.super.exitActivity();
            }

            @Override
            public void onCancel() {

            }
        });
        exitCalibrator.start();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // stopped is true between onStop and the next onStart. onTestFinish reads it to choose
        // between exiting and opening the result screen.
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    private void startDeviceMonitor() {
        connectionMonitor = new AudiometryHelper(this);
        connectionMonitor.start();
    }

    //负责初始化设备
    private AudioTestController deviceInitializer;
    //是否在初始化设备
    private boolean initializingDevice;
    //初始化设备完成后启动的监听器
    private AudiometryHelper connectionMonitor;

    private void tryStartAudiometry() {
        ToastUtil.log("-------------------------isInitializingDevice:%s aidPrepareAudiometryOK:%s",
                initializingDevice, prepared);
        // Needs init to be finished and prepared to be set. prepared is cleared at the end, so
        // each queued start runs the test at most once.
        if (initializingDevice || !prepared) {
            return;
        }

        if (!animationDrawable.isPlaying()) {
            animationDrawable.start();
        }
        heardButton.setEnabled(true);
        presenter.startTest();
        prepared = false;
    }


    private void initDevice() {
        // Reuses the existing controller, and start() decides whether init is now in progress.
        if (deviceInitializer == null) {
            deviceInitializer = new AudioTestController(this, null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    initializingDevice = false;
                    startDeviceMonitor();
                    // Any earlier pending start is removed first, so at most one message with what
                    // 2230529 waits at a time.
                    HandlerHolder.getHandler().removeMessages(2230529);
                    Message msg = HandlerHolder.getHandler().obtainMessage();
                    msg.what = 2230529;
                    msg.obj = new Runnable() {
                        @Override
                        public void run() {
                            prepared = true;
                            tryStartAudiometry();
                        }
                    };
                    // The start waits 2200 ms after init succeeds.
                    HandlerHolder.getHandler().sendMessageDelayed(msg, 2200);
                }

                @Override
                public void onFailure() {
                    // Failure only clears the flag. No start is queued, so the test never begins
                    // and the button stays disabled.
                    initializingDevice = false;
                }

                @Override
                public void onSideChanged(EarSide ear) {

                }
            });
        }
        initializingDevice = deviceInitializer.start();
    }

    private void stopDeviceMonitor() {
        // Stops the monitor but keeps the reference. The monitor exists only after init has
        // succeeded.
        if (connectionMonitor != null) {
            connectionMonitor.stop();
        }
    }

    private void dismissDeviceInitializer() {
        AudioTestController initializer = this.deviceInitializer;
        if (initializer != null) {
            initializer.release();
            deviceInitializer = null;
        }
    }
}
