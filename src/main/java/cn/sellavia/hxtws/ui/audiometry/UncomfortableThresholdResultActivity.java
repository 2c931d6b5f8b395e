/*
 * Shows a saved uncomfortable-threshold test result, then walks it through a fixed chain before
 * handing off to the calibration tab. The presenter loads the result into onResult, which draws
 * the chart and starts the save. The save reply triggers writing parameters to each connected aid.
 * Event 247 then triggers sending the prescription through a Calibrator, and that reply opens a
 * congratulation dialog whose Next starts a five-second countdown. The isSending flag blocks back
 * navigation until the chain ends, and finalResult, set once the result loads, decides where back
 * leads.
 */
package cn.sellavia.hxtws.ui.audiometry;

import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.AppState;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.Calibrator;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.CongratulationDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MyContext;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOProfileCollectionUser;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.AudiometryResultPresenter;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryResultView;
import cn.sellavia.hxtws.ui.tab.TabActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.mvp.LoadingViewHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the uncomfortable-threshold result, saves it, then counts down into the calibration tab.
 * Back navigation is held until the save answer arrives or the chain cannot go on.
 */
public class UncomfortableThresholdResultActivity extends MVPBaseActivity<AudiometryResultPresenter> implements AudiometryResultView {

    private Button goToCalibrationButton;
    private LineChart chart;
    /**
     * True from initView until the chain ends; while it is true, exitActivity only logs and the
     * screen stays.
     */
    private boolean isSending;

    private VOProfileCollectionUser userProfile;
    private VOAudiometryFinalResult finalResult;

    /**
     * Kept so onDestroy can release it; each sendPrescription call assigns a new one.
     */
    private Calibrator prescriptionSender;
    private CongratulationDialog congratulationDialog;

    /**
     * Set only while parameters are being written, so event 247 is acted on only in that window.
     */
    private boolean isWritingParam;
    private WriteParam2DeviceDialog writeParamDialog;
    /**
     * Sides to write, rebuilt by prepareWrite with right before left and emptied once writing
     * finishes.
     */
    private List<EarSide> earSides = new ArrayList<>();

    @Override
    protected int getTitleResId() {
        return R.string.uncomfortable_audiometry;
    }

    @Override
    protected AudiometryResultPresenter createPresenter() {
        return new AudiometryResultPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_professional_audiometry_result;
    }

    @Override
    protected void initView() {
        showToolbarLeft();
        // Two extras are read: the list handed to loadResult, and the user profile later passed to
        // calculateThresholds.
        ArrayList overviewData = getIntent().getParcelableArrayListExtra("_CONTENT");
        userProfile = getIntent().getParcelableExtra("_DATA ");
        findView(R.id.tvDiagnose).setVisibility(View.GONE);
        goToCalibrationButton = findView(R.id.btnGo2Calibration);
        goToCalibrationButton.setOnClickListener(new GoToCalibrationClickListener());
        // Hidden until progress text or the countdown is first put on it.
        goToCalibrationButton.setVisibility(View.INVISIBLE);
        // Back is swallowed until onPrescriptionSent clears this; it is cleared whatever the response
        // code, and also when the result fails to load or no aid is connected to write to.
        isSending = true;
        initChart();
        presenter.loadResult(overviewData);
        // A fresh context object is installed for this screen; onDestroy clears it again.
        AppState.getInstance().setContext(new MyContext());
    }

    protected void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    private class GoToCalibrationClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            if (v.getId() == R.id.btnGo2Calibration) goToCalibration();
        }
    }

    @Override
    public void onResult(MdlBaseHttpResp<VOAudiometryFinalResult> resp) {
        // Non-zero codes leave the chart and labels empty and saveResult is never called; back
        // then just leaves.
        if (0 == resp.Code) {
            // showResult runs first because it stores finalResult, which showCongratulation and
            // goToCalibration read later.
            showResult(resp.Data);
            showAudiometryKind(resp.Data);
        } else isSending = false;
    }

    private void sendPrescription() {
        // Both listener outcomes end in submitPrescription, whose reply arrives in
        // onPrescriptionSent.
        prescriptionSender = new Calibrator(this, new Calibrator.CalibratorListener() {
            @Override
            public void onConfirm() {
                updateGoButton(ResUtil.getString(R.string.send_audiometry_prescription_2_server));
                presenter.submitPrescription();
            }

            @Override
            public void onCancel() {
                // The aids already hold the parameters: a lost link still sends the prescription.
                onConfirm();
            }
        });
        prescriptionSender.start();
    }

    @Override
    public void onResultSaved(MdlBaseHttpResp resp) {
        // Every response code goes on to write the aids, because case 0 falls through to default.
        switch (resp.Code) {
            case 0:
                // 发送成功，写入设备
            default:
                prepareWrite();
                break;
        }
    }

    private void prepareWrite() {
        // Example: only the left aid connected gives earSides = [Left]; both connected give
        // [Right, Left], so the right side gets the progress dialog.
        boolean leftOk = ConnectionState.isLeftConnected();
        boolean rightOk = ConnectionState.isRightConnected();
        if (leftOk || rightOk) {
            earSides.clear();
            if (rightOk) earSides.add(EarSide.Right);
            if (leftOk) earSides.add(EarSide.Left);
            if (!earSides.isEmpty()) writeParamsToDevices();
        } else {
            ToastUtil.show(R.string.disconnected);
            // Nothing to write, so the chain ends here: back and the button lead on to calibration.
            updateGoButton(ResUtil.getString(R.string.tab_item_calibration));
            isSending = false;
            goToCalibrationButton.setEnabled(true);
        }
    }

    @Override
    public void onCountdown(int sec) {
        // Shows the button if it is still hidden. At zero it navigates on its own, the same as a
        // button press.
        if (goToCalibrationButton.getVisibility() != View.VISIBLE) {
            goToCalibrationButton.setVisibility(View.VISIBLE);
        }
        if (sec > 0) {
            goToCalibrationButton.setText(ResUtil.getFormattedString(R.string.auto_go_2_calibration, sec));
        } else goToCalibration();
    }

    @Override
    public void onPrescriptionSent(MdlBaseHttpResp resp) {
        // On a failed send the button keeps its progress text, but it is still enabled and the
        // dialog still follows.
        if (0 == resp.Code) {
            updateGoButton(ResUtil.getString(R.string.tab_item_calibration));
        }
        isSending = false;
        goToCalibrationButton.setEnabled(true);
        showCongratulation(finalResult);
    }

    private void goToCalibration() {
        Intent intent = new Intent(this, TabActivity.class);
        // The calibration radio-button id and a copy of the averages travel as extras to
        // TabActivity.
        intent.putExtra("_CONTENT", R.id.rbCalibration);
        intent.putIntegerArrayListExtra("_DATA ", new ArrayList<>(finalResult.averageList));
        startActivity(intent);
        // Calls the base exit directly, because the override would route straight back here while
        // finalResult is set.
        super.exitActivity();
    }

    private void initChart() {
        chart = findView(R.id.chartData);
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 20, 120, true);
    }

    private void showAudiometryKind(VOAudiometryFinalResult finalResult) {
        // Index 0 is read as left and 1 as right, and a value above zero counts as that ear having
        // a result. Example: [0, 98] picks the right-only text; [0, 0] leaves the label empty.
        int left_result = finalResult.averageList.get(0), right_result = finalResult.averageList.get(1);
        String result;
        if (left_result > 0 && right_result > 0) result = ResUtil.getString(R.string.both_audiometry_result);
        else if (left_result > 0) result = ResUtil.getString(R.string.left_audiometry_result);
        else if (right_result > 0) result = ResUtil.getString(R.string.right_audiometry_result);
        else result = "";
        TextView tvKind = findView(R.id.tvAudiometryKind);
        tvKind.setText(result);
    }

    private void showCongratulation(VOAudiometryFinalResult finalResult) {
        // Same left/right rule as showAudiometryKind, here choosing the dialog tip.
        int left_result = finalResult.averageList.get(0), right_result = finalResult.averageList.get(1);
        String tip;
        if (left_result > 0 && right_result > 0) tip = ResUtil.getString(R.string.congratulation_tip_both_uncomfortable);
        else if (left_result > 0) tip = ResUtil.getString(R.string.congratulation_tip_left_uncomfortable);
        else if (right_result > 0) tip = ResUtil.getString(R.string.congratulation_tip_right_uncomfortable);
        else tip = "";
        // Any earlier dialog is closed first, so the field holds at most one.
        dismissCongratulationDialog();
        congratulationDialog = new CongratulationDialog(this, tip, new CongratulationDialog.NextListener() {
            @Override
            public void onNext() {
                // Five seconds; each tick arrives in onCountdown.
                presenter.startCountdown(5);
            }
        });
        congratulationDialog.show();
    }

    /**
     * Disables the button while showing progress text; the end of the chain enables it again.
     */
    private void updateGoButton(String text) {
        if (goToCalibrationButton.getVisibility() != View.VISIBLE)
            goToCalibrationButton.setVisibility(View.VISIBLE);
        goToCalibrationButton.setEnabled(false);
        goToCalibrationButton.setText(text);
    }

    private void showResult(VOAudiometryFinalResult finalResult) {
        this.finalResult = finalResult;
        // The calculated thresholds come back through showThresholds.
        presenter.calculateThresholds(finalResult, userProfile);
        List<ILineDataSet> dataSets = new ArrayList<>();
        // Null entries are skipped, so only the curves that are present reach the chart.
        for (LineDataSet set : finalResult.chartDataList) if (set != null) dataSets.add(set);
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.invalidate();
        // Saving is started only after thresholds are requested and the chart is drawn; its reply
        // drives onResultSaved, which writes to the aids.
        presenter.saveResult(finalResult);
    }

    @Override
    protected void exitActivity() {
        // Three cases: while the chain runs, back is only logged; with no result loaded, a plain
        // exit; otherwise back leads on to calibration, like the button.
        if (isSending) ToastUtil.log("等会吧，已经在销毁了...");
        else if (finalResult == null) super.exitActivity();
        else goToCalibration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the context installed in initView.
        AppState.getInstance().context = null;
        dismissWriteParamDialog();
        dismissCongratulationDialog();
        releasePrescriptionSender();
    }

    private void writeParamsToDevices() {
        // Set before any write is sent, so a done event that arrives during the writes is caught.
        isWritingParam = true;
        for (int i = 0; i < earSides.size(); i++) {
            EarSide side = earSides.get(i);
            if (0 == i) {
                dismissWriteParamDialog();
                // Only the first side opens the progress dialog. Each later side gets a
                // prepareWrite call before its own write instead.
                writeParamDialog = new WriteParam2DeviceDialog(this, side, 17);
                writeParamDialog.show();
            } else DeviceCommands.prepareWrite(side);
            DeviceCommands.writeParams(side, finalResult, false);
        }
    }

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);
        switch (event.eventType) {
            case 247:
                // Events of this type outside a write are ignored. The flag is cleared on the
                // first one handled, so later ones are ignored too.
                if (isWritingParam) {
                    onWriteFinished();
                }
                break;
        }
    }

    private void onWriteFinished() {
        ToastUtil.log("写入验配参数完成了。。。");
        isWritingParam = false;
        // Session state is reset and the write dialog closed before the prescription step starts.
        SessionManager.reset();
        dismissWriteParamDialog();
        earSides.clear();
        sendPrescription();
    }

    private void dismissWriteParamDialog() {
        if (null != writeParamDialog) {
            if (writeParamDialog.isShowing()) writeParamDialog.dismiss();
            writeParamDialog = null;
        }
    }

    private void releasePrescriptionSender() {
        if (prescriptionSender != null) {
            prescriptionSender.release();
            prescriptionSender = null;
        }
    }

    private void dismissCongratulationDialog() {
        if (null != congratulationDialog) {
            if (congratulationDialog.isShowing()) congratulationDialog.dismiss();
            congratulationDialog = null;
        }
    }

    // 显示阈值
    @Override
    public void showThresholds(String leftRaw, String rightRaw) {
        // Null or empty text leaves that ear's label as the layout has it.
        if (!TextUtils.isEmpty(leftRaw)) {
            TextView tvLeft = findView(R.id.tvLeftHearingThreshold);
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(leftRaw);
        }
        if (!TextUtils.isEmpty(rightRaw)) {
            TextView tvRight = findView(R.id.tvRightHearingThreshold);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(rightRaw);
        }
    }

    @Override
    public void hideLoading() {
        LoadingViewHelper.hide(this);
    }

    @Override
    public void showLoading() {
        LoadingViewHelper.show(this);
    }

}
