/*
 * Lets the user pick a rubber stopper and then moves on to the next test screen. If either aid is
 * connected on opening, a countdown labels the confirm button with the seconds left. When the
 * countdown completes, it opens the wearing notice. Pressing the button stops the countdown and
 * opens the notice at once. Confirming with an aid still connected stores whether rbTulips was
 * chosen. It then starts the uncomfortable-threshold screen or the professional audiometry screen,
 * as an intent extra decides, and finishes.
 */
package cn.sellavia.hxtws.ui.audiometry;

import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.Preferences;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.MyApp;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.ui.BaseActivity;

import java.util.concurrent.TimeUnit;

public class SelectRubberStopperActivity extends BaseActivity {

    private RadioGroup rubberGroup;
    private Button confirmButton;
    /**
     * Held so the countdown can be stopped by the button or by onDestroy.
     */
    private Disposable timerDisposable;
    private CommonDialog noticeDialog;

    @Override
    protected int getTitleId() {
        return R.string.select_rubber_stopper;
    }

    protected void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        showToolbarLeft();
        rubberGroup = findView(R.id.rgRubber);
        confirmButton = findView(R.id.btnGo2Audiometry);
        confirmButton.setOnClickListener(new GoToAudiometryClickListener());

        RadioButton rbTulips = findView(R.id.rbTulips);
        // The default hint goes on a second line beneath the tulips label, in the second size and
        // color passed to buildSpannable.
        String hint = StringUtils.format("\n(%s)", ResUtil.getString(R.string.default_txt));
        rbTulips.setText(StringUtils.buildSpannable(ResUtil.getString(R.string.rubber_tulips),
                hint, R.dimen.font_18, R.dimen.font_16,
                R.color.black, R.color.gray6));
        checkDeviceAndStart();
    }

    private void checkDeviceAndStart() {
        boolean leftIsOn = ConnectionState.isLeftConnected();
        boolean rightIsOn = ConnectionState.isRightConnected();
        // 两个设备都未连接时不启动倒计时
        if (!leftIsOn && !rightIsOn) {
            return;
        }
        startCountdown();
    }

    private void startCountdown() {
        int total = 5;
        // The interval ticks 0, 1, 2 and so on, starting at once. Mapping total minus the tick
        // gives 5, 4, 3, 2, 1 and 0, and take(6) stops after 0, so completion comes after about
        // five seconds.
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) {
                        return (int) (total - aLong);
                    }
                })
                .take(total + 1L)
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so disposeCountdown can cancel the timer before it completes.
                        timerDisposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        updateConfirmText(integer);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the timer is dropped and no notice opens.
                        disposeCountdown();
                    }

                    @Override
                    public void onComplete() {
                        showNoticeDialog();
                    }
                });
    }

    private void updateConfirmText(int remain) {
        // At zero the plain confirm label comes back. Otherwise the label carries the remaining
        // seconds.
        if (remain == 0) {
            confirmButton.setText(R.string.confirm);
        } else {
            confirmButton.setText(ResUtil.getFormattedString(R.string.confirm_temp, remain));
        }
    }

    private void disposeCountdown() {
        if (timerDisposable != null) {
            if (!timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
            timerDisposable = null;
        }
    }

    private void dismissNoticeDialog() {
        if (noticeDialog != null) {
            if (noticeDialog.isShowing()) {
                noticeDialog.dismiss();
            }
            noticeDialog = null;
        }
    }

    private void showNoticeDialog() {
        // Replaces any notice already showing, so only one is open at a time.
        dismissNoticeDialog();
        noticeDialog = new CommonDialog(this, ResUtil.getString(R.string.notice),
                ResUtil.getString(R.string.wear_hearing_aids_notice),
                new CommonDialog.OnDialogClickListener() {
                    @Override
                    public void onCancel() {
                        dismissNoticeDialog();
                    }

                    @Override
                    public void onConfirm() {
                        // The connection is checked again because it may have dropped since the
                        // countdown began. On failure the dialog stays open and nothing is stored.
                        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
                            ToastUtil.show(R.string.device_no_connected);
                            return;
                        }
                        // Disabled so a second tap cannot start the next screen twice.
                        confirmButton.setEnabled(false);
                        disposeCountdown();
                        // Stores true only when rbTulips is the checked button. Any other choice,
                        // or no choice, stores false.
                        Preferences.putBoolean("_RUBBER_STOPPER_TULIPS",
                                rubberGroup.getCheckedRadioButtonId() == R.id.rbTulips);
                        // When the extra is absent it defaults to false, which leads to
                        // ProfessionalAudiometryActivity.
                        boolean wantGo2Uncomfortable = getIntent().getBooleanExtra(
                                "EXTRA_WANT_GO_2_UNCOMFORTABLE", false);
                        Intent intent = new Intent();
                        boolean hasCollectPerm = MyApp.instance.getUserInfo().hasCollectPerm;
                        if (wantGo2Uncomfortable) {
                            intent.setClass(SelectRubberStopperActivity.this,
                                    UncomfortableThresholdActivity.class);
                        } else {
                            intent.setClass(SelectRubberStopperActivity.this,
                                    ProfessionalAudiometryActivity.class);
                        }
                        startActivity(intent);
                        // Finishes so that back from the next screen does not return here.
                        finish();
                    }
                });
        noticeDialog.show();
    }

    private class GoToAudiometryClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.btnGo2Audiometry:
                    // Stops the countdown first so its completion cannot open a second notice.
                    disposeCountdown();
                    showNoticeDialog();
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_rubber_stopper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing after destroy keeps a late tick or completion from touching the button or
        // opening a dialog.
        disposeCountdown();
        dismissNoticeDialog();
    }
}
