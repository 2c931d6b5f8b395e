package cn.sellavia.hxtws.ui.audiometry;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.util.AudiometryHelper;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.Calibrator;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.core.EarSide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.AudiometryPresenter;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 听力计
 */

public class ProfessionalAudiometryActivity extends MVPBaseActivity<AudiometryPresenter> implements AudiometryView {

    //region 控件
    private Button btnIHeard;
    private GifImageView gifView;
    private GifDrawable gifDrawable;

    private TextView progressText;
    private ProgressBar progressBar;
    //endregion

    //region 外部传入参数 标记
    private VOProfileCollectionUser profile;        //点击切换从 采集进去的就有这个值 否则为null
    /**
     * Holds the return value of audiometryTask.start(). While it is true, both exitActivity and
     * startToneIfReady return early.
     */
    private boolean initializingDevice;
    /**
     * Set only by the delayed Runnable, and reset after startToneIfReady uses it, so onDeviceReady
     * fires once per delayed message.
     */
    private boolean aidPrepareOk;
    //endregion

    //region var
    private boolean testStarted;
    private AudiometryHelper deviceInitializer;
    private AudiometryResultDialog resultDialog; // 控制显示的Dialog
    private AudioTestController audiometryTask; // 听力计测试任务
    private Calibrator toneTestRunner; // 试音任务
    private long lastClickTime = 0;
    /**
     * Set in onStop and cleared in onStart. onResultReady reads it to decide between opening the
     * result screen and exiting.
     */
    private boolean inBackground; // 是否是后台运行

    //endregion

    @Override
    protected int getLayoutId() {
        return R.layout.activity_professional_audiometry;
    }

    //region 基类生命周期
    @Override
    protected AudiometryPresenter createPresenter() {
        return new AudiometryPresenter(this);
    }

    // 保持屏幕常亮
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 关闭 提示框 释放各种任务
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAudiometryTask(); // 释放听力计任务
        releaseToneTestRunner(); // 释放 试音任务
        stopTonePlayback();
        dismissResultDialog(); // 这个dialog 只要在创建它的界面被销毁了 就销毁它
        releaseDeviceInitializer();
        // Removes the queued delayed-start message so its Runnable is not delivered after destroy.
        HandlerHolder.getHandler().removeMessages(2230529); // 消毁初始化的延时消息 如果他现在还在消息的地方
    }

    // 出现异常 或者 采集那边要求关闭时 销毁此界面
    // 设备忙
    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);
        switch (event.eventType) {
            // These two event types close the screen directly, skipping exitActivity's guards and
            // the Calibrator.
            case 226:
            case 229:
                finish();
                break;
            case 249:
                // For type 249, event.data must be an Integer.
                int val = (Integer) event.data;
                // exitActivity may still refuse here, while initializing or once the Calibrator
                // has started.
                if (val == 2 || val == 3) {
                    ToastUtil.show("设备忙了，不能测听了");
                    ToastUtil.show(R.string.device_busy_can_not_audiometry);
                    exitActivity();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.hearing_threshold_test;
    }

    // 初始化
    @Override
    protected void initViews() {
        showBackButton();

        // The key ends with a space. The same key is used when forwarding the profile to the
        // result screen.
        profile = getIntent().getParcelableExtra("_DATA ");
        ToastUtil.show("传过来的采集对象:%s",profile==null?"null":profile.toString());

        // The right ear's title takes priority when both sides are connected.
        if (ConnectionState.isRightConnected()) {
            setTitleRes(R.string.right_audiometry);
        } else if (ConnectionState.isLeftConnected()) {
            setTitleRes(R.string.left_audiometry);
        }

        // GifDrawable just extends and adds methods to Drawable
        gifView = findView(R.id.gifAudiometryAnimation);
        try {
            // If loading fails, the exception is printed and gifDrawable stays null.
            gifDrawable = new GifDrawable(getResources(), R.drawable.gif_audiometry);
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifView.setBackground(gifDrawable);

        progressText = findView(R.id.tvProgress);
        progressBar = findView(R.id.pbProgress);

        btnIHeard = findView(R.id.btnIHeard);
        // Stays disabled until startToneIfReady runs with both flags satisfied.
        btnIHeard.setEnabled(false);
        btnIHeard.setOnClickListener(new IHeardClickListener());

        // presenter.prepare runs before the device connection is started.
        prepareAudiometry();
        initDevice();

    }
    //end region

    @Override
    protected void exitActivity() {
        if (initializingDevice) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }

        // testStarted is set before the Calibrator starts, so repeated back presses cannot start a
        // second run.
        if (testStarted) {
            ToastUtil.show("等会吧，已经在销毁了...");
            return;
        }

        // The screen only closes when the Calibrator reports onConfirm. onCancel does nothing,
        // so a cancelled run keeps the screen open.
        DeviceCommands.stopAudiometry();
        startToneTest();
    }

    // 内部 控制dialog的展示
    // dialog 关闭后 通知 presenter 处理
    @Override
    public void showResultDialog(final int frequency, final int cnt, final ArrayList<MdlAudiometryItem> results) {
        // The confirm callback only shows a toast. Follow-up work happens in the dismiss listener
        // below.
        resultDialog = new AudiometryResultDialog(this, frequency, cnt, results, new AudiometryResultDialog.ConfirmListener() {
            @Override
            public void confirm() {
                ToastUtil.show("点击了AudiometryResultDialog--clickGo");
            }
        });
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The presenter receives the count on every dismissal. A count of exactly 11 also
                // switches the title to the left-ear text.
                presenter.onDialogDismissed(cnt);
                if (cnt == 11) {
                    setTitleRes(R.string.left_audiometry);
                }
            }
        });
        resultDialog.show();
    }

    // 实时更新进度的文字和 进度条
    @Override
    public void showProgress(final double progress) {
        // Shows one decimal place, while the bar truncates. For example, 37.56 reads "37.6%" and
        // sets the bar to 37.
        progressText.setText(StringUtils.format("%.1f%%", progress));
        progressBar.setProgress((int) progress);
    }

    // 当所有放音都结束了
    @Override
    public void onResultReady(final ArrayList<MdlAudiometryItem> results) {
        showProgress(100);
        stopTonePlayback();
        ToastUtil.show("测听完成，结果为:%s", results.toString());

        // Disables the button so no further taps reach the presenter after the results are in.
        btnIHeard.setEnabled(false);

        // 如果是后台状态 则跳过展示结果
        if (inBackground) {
            // In the background the result screen is skipped, and exitActivity stops audiometry
            // and runs the Calibrator instead.
            exitActivity();
        } else {
            Intent intent = new Intent(this, ProfessionalAudiometryResultActivity.class);
            // Passes the results on under "_CONTENT" and the profile under the same "_DATA " key
            // it was received with.
            intent.putParcelableArrayListExtra("_CONTENT", results);
            intent.putExtra("_DATA ", profile);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestError(int code) {

    }

    @Override
    public void onRequestFailed(MdlBaseHttpResp mdlHttpResp) {

    }

    @Override
    public void showLoading() {
        LoadingHelper.show(this);
    }

    @Override
    public void onRequestSuccess(MdlBaseHttpResp mdlHttpResp) {

    }

    @Override
    public void hideLoading() {
        LoadingHelper.dismiss(this);
    }

    // region 内部定义的监听类 以及对应的方法
    private class IHeardClickListener extends ViewClickListener {
        @Override
        public void onViewClick(final View v) {
            // For example, an accepted tap at 4000 ms followed by one at 5000 ms gives a gap of
            // 1000, which is under 1800, so it is rejected. lastClickTime changes only on accepted
            // taps.
            if (System.currentTimeMillis() - lastClickTime < 1800) { // 防止快速点击
                ToastUtil.show(R.string.click_too_fast);
                return;
            }
            lastClickTime = System.currentTimeMillis();
            presenter.startAudiometry();
        }
    }
    //end region

    //region 帮助方法
    private void prepareAudiometry() {
        presenter.prepare();
    }

    // 关闭结果 dialog
    private void dismissResultDialog() {
        // cancel is called only when the dialog is showing, but the field is cleared either way.
        if (resultDialog != null) {
            if (resultDialog.isShowing()) {
                resultDialog.cancel();
            }
            resultDialog = null;
        }
    }


    private void stopTonePlayback() {
        // gifDrawable is set to null only if it was playing; an idle drawable is kept.
        if (stopPlayingIfNeeded()) {
            gifDrawable = null;
        }
    }

    private void releaseToneTestRunner() {
        if (toneTestRunner != null) {
            toneTestRunner.release();
            toneTestRunner = null;
        }
    }

    private void startToneTest() {
        // Set before the Calibrator is built, so re-entry is blocked even if onConfirm never
        // arrives.
        testStarted = true;
        toneTestRunner = new Calibrator(this, new Calibrator.CalibratorListener() {
            @Override
            public void onConfirm() {
                // Calls the base class exitActivity, bypassing this class's override and its
                // guards.
                ProfessionalAudiometryActivity.super.exitActivity();
            }

            @Override
            public void onCancel() {

            }
        });
        toneTestRunner.start();
    }

    //endregion

    //region _返回按钮
    protected void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }
    //endregion

    //region 初始化资源
    private void startDeviceInit() {
        deviceInitializer = new AudiometryHelper(ProfessionalAudiometryActivity.this);
        deviceInitializer.start();
    }

    /**
     * Both conditions must hold: device initialization has finished and the delayed Runnable has
     * run.
     */
    private synchronized void startToneIfReady() {
        ToastUtil.show("-------------------------isInitializingDevice:%s aidPrepareAudiometryOK:%s", initializingDevice, aidPrepareOk);
        if (initializingDevice || !aidPrepareOk) {
            return;
        }

        if (!gifDrawable.isPlaying()) {
            gifDrawable.start();
        }

        btnIHeard.setEnabled(true);
        presenter.onDeviceReady();
        // Reset so that any later call without a new delayed message returns early.
        aidPrepareOk = false;
    }

    private void initDevice() {
        // The controller is built once and reused on later calls.
        if (audiometryTask == null) {
            audiometryTask = new AudioTestController(this, null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    // Cleared before the helper starts, so the exit guard no longer blocks.
                    initializingDevice = false;
                    startDeviceInit();
                    // 延时后才允许开始测听
                    HandlerHolder.getHandler().removeMessages(2230529);
                    Message message = HandlerHolder.getHandler().obtainMessage();
                    message.what = 2230529;
                    message.obj = new Runnable() {
                        @Override
                        public void run() {
                            aidPrepareOk = true;
                            startToneIfReady();
                        }
                    };
                    // Waits 2200 ms before aidPrepareOk can be set.
                    HandlerHolder.getHandler().sendMessageDelayed(message, 2200L);
                }

                @Override
                public void onSideChanged(EarSide side) {

                }

                @Override
                public void onFailure() {
                    // On failure only the flag is cleared. aidPrepareOk is never set, so the
                    // button stays disabled.
                    initializingDevice = false;
                }
            });
        }
        // The flag takes start()'s return value. When true, onSuccess or onFailure clears
        // it later.
        initializingDevice = audiometryTask.start();
    }

    private void releaseDeviceInitializer() {
        if (deviceInitializer != null) {
            // Only stops the helper; the field keeps its reference.
            deviceInitializer.stop();
        }
    }

    private void releaseAudiometryTask() {
        if (audiometryTask != null) {
            audiometryTask.release();
            audiometryTask = null;
        }
    }

    //end region

    private boolean stopPlayingIfNeeded() {
        // Returns true only when the animation was running and has just been stopped.
        if (gifDrawable != null && gifDrawable.isPlaying()) {
            gifDrawable.stop();
            return true;
        }

        return false;
    }
}
