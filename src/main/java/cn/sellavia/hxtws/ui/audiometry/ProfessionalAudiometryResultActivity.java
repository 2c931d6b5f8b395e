/*
 * Shows the outcome of a hearing test and drives a fixed chain of steps that leads from the raw
 * audiometry items to the calibration tab. The presenter calculates the result. showResult then
 * charts it, asks for a diagnosis and uploads it. Once the upload answers, the parameters are
 * written to whichever aids are connected, and an event of type 247 marks the write as done. A
 * Calibrator step runs next and the prescription is sent. When that answers, a congratulation
 * dialog leads to a five-second countdown that opens calibration. The loading flag and finalResult
 * are shared across these callbacks and decide what the back action does at each stage.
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
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.MyContext;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOProfileCollectionUser;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.ProfessionalAudiometryResultPresenter;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.ProfessionalAudiometryResultView;
import cn.sellavia.hxtws.ui.tab.TabActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.List;

public class ProfessionalAudiometryResultActivity extends MVPBaseActivity<ProfessionalAudiometryResultPresenter> implements ProfessionalAudiometryResultView {
    private LineChart chart;
    private Button goButton;
    private VOAudiometryFinalResult finalResult;
    private VOProfileCollectionUser profile;
    /**
     * True from initView until the chain ends: a failed calculation, no aid connected, or the
     * prescription answer. exitActivity refuses to leave while it is set.
     */
    private boolean loading;
    /**
     * Connected sides to write to, filled in checkDeviceAndWrite with Right before Left. The first
     * entry gets the progress dialog.
     */
    private List<EarSide> sides = new ArrayList<>();
    private WriteParam2DeviceDialog writeParamDialog;
    /**
     * Set only while parameters are being written, so a 247 event that arrives at any other time
     * is ignored.
     */
    private boolean writingParams;
    private CongratulationDialog congratulationDialog;
    /**
     * Set in startPrescriptionSender after the parameters are written, and held so onDestroy can
     * release it.
     */
    private Calibrator prescriptionSender;

    @Override
    protected ProfessionalAudiometryResultPresenter createPresenter() {
        return new ProfessionalAudiometryResultPresenter(this);
    }

    @Override
    protected int getTitleId() {
        return R.string.smart_audiometry;
    }

    protected void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        showToolbarLeft();

        // May be null. It is still passed unchanged to the presenter, and showReAudiometryNotice
        // returns early on null.
        ArrayList<MdlAudiometryItem> audiometryItems =
                getIntent().getParcelableArrayListExtra("_CONTENT");
        profile = getIntent().getParcelableExtra("_DATA ");

        goButton = findView(R.id.btnGo2Calibration);
        goButton.setOnClickListener(new GoToCalibrationClickListener());
        // The button stays hidden and loading stays true until onPrescriptionSent (or until the
        // chain cannot go on), so back navigation is blocked for the whole chain.
        goButton.setVisibility(View.INVISIBLE);
        loading = true;
        initChart();
        presenter.calculateResult(audiometryItems);
        // A new MyContext goes into the global AppState for the life of this screen, and onDestroy
        // clears it again.
        AppState.getInstance().setContext(new MyContext());

        showReAudiometryNotice(audiometryItems);
    }

    private void startPrescriptionSender() {
        // Confirm and cancel both end in sendPrescription, so either outcome of the calibrator
        // moves the chain on to onPrescriptionSent.
        prescriptionSender = new Calibrator(this, new Calibrator.CalibratorListener() {
            @Override
            public void onConfirm() {
                updateGoButton(ResUtil.getString(R.string.send_audiometry_prescription_2_server));
                presenter.sendPrescription();
            }

            @Override
            public void onCancel() {
                // The aids already hold the parameters: a lost link still sends the prescription.
                onConfirm();
            }
        });
        prescriptionSender.start();
    }

    private void releasePrescriptionSender() {
        // The null check lets onDestroy call this whether or not the sender was ever started.
        if (prescriptionSender != null) {
            prescriptionSender.release();
            prescriptionSender = null;
        }
    }

    private void goToCalibration() {
        Intent intent = new Intent(this, TabActivity.class);
        intent.putExtra("_CONTENT", R.id.rbCalibration);
        // Requires finalResult to be set. Every path here comes after showResult: the button is
        // only enabled once the upload has answered, and exitActivity checks finalResult.
        intent.putIntegerArrayListExtra("_DATA ", new ArrayList<>(finalResult.averageList));
        startActivity(intent);
        // Calls the base exitActivity directly so this class's loading guard is not re-entered.
        super.exitActivity();
    }

    private void initChart() {
        chart = findView(R.id.chartData);
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 20, 120, true);
    }

    private void showAudiometryKind(VOAudiometryFinalResult result) {
        // Index 0 is read as left and index 1 as right, so averageList must hold at least two
        // entries. A value above zero marks that ear as tested. For example, [35, 0] selects the
        // left-only text, and two values of zero or below leave the label empty.
        int left = result.averageList.get(0);
        int right = result.averageList.get(1);
        String audiometryKind = "";
        if (left > 0 && right > 0) {
            audiometryKind = ResUtil.getString(R.string.both_audiometry_result);
        } else if (left > 0) {
            audiometryKind = ResUtil.getString(R.string.left_audiometry_result);
        } else if (right > 0) {
            audiometryKind = ResUtil.getString(R.string.right_audiometry_result);
        }
        TextView tvAudiometryKind = findView(R.id.tvAudiometryKind);
        tvAudiometryKind.setText(audiometryKind);
    }

    private void showCongratulation(VOAudiometryFinalResult result) {
        int left = result.averageList.get(0);
        int right = result.averageList.get(1);
        String tip = "";
        if (left > 0 && right > 0) {
            tip = ResUtil.getString(R.string.congratulation_tip_both_hearing);
        } else if (left > 0) {
            tip = ResUtil.getString(R.string.congratulation_tip_left_hearing);
        } else if (right > 0) {
            tip = ResUtil.getString(R.string.congratulation_tip_right_hearing);
        }
        // Drops any earlier dialog before the reference is replaced, so it is not left on screen.
        dismissCongratulationDialog();
        congratulationDialog = new CongratulationDialog(this, tip, new CongratulationDialog.NextListener() {
            @Override
            public void onNext() {
                // Starts the presenter's countdown, whose ticks arrive in onCountdown.
                presenter.startCountdown(5);
            }
        });
        congratulationDialog.show();
    }

    /**
     * Always leaves the button disabled; the end of the chain enables it again.
     */
    private void updateGoButton(String text) {
        if (goButton.getVisibility() != View.VISIBLE) {
            goButton.setVisibility(View.VISIBLE);
        }
        goButton.setEnabled(false);
        goButton.setText(text);
    }

    @Override
    public void onCountdown(int seconds) {
        if (goButton.getVisibility() != View.VISIBLE) {
            goButton.setVisibility(View.VISIBLE);
        }
        // Each tick shows the remaining seconds on the button. Starting from 5, the button reads
        // 5, 4, 3, 2 and 1, and the tick of 0 leaves for calibration.
        if (seconds > 0) {
            goButton.setText(ResUtil.getFormattedString(R.string.auto_go_2_calibration, seconds));
        } else {
            goToCalibration();
        }
    }

    @Override
    public void onPrescriptionSent(MdlBaseHttpResp resp) {
        // On success the label switches to the calibration text. On any other code the button
        // keeps the sending text, but it is enabled either way.
        if (resp.Code == 0) {
            updateGoButton(ResUtil.getString(R.string.tab_item_calibration));
        }
        // The chain ends here whether or not the server accepted the prescription, so back now
        // leads to calibration.
        loading = false;
        goButton.setEnabled(true);
        showCongratulation(finalResult);
    }

    @Override
    public void onResultCalculated(MdlBaseHttpResp<VOAudiometryFinalResult> resp) {
        // On a non-zero code nothing is charted or uploaded, so the chain stops here; back leaves.
        if (resp.Code == 0) {
            showResult(resp.Data);
        } else {
            loading = false;
        }
}

    private void showResult(VOAudiometryFinalResult result) {
        // Stored first because goToCalibration, exitActivity and writeParamsToDevice all read
        // finalResult later.
        finalResult = result;
        presenter.loadDiagnose(result, profile);
        List<ILineDataSet> dataSets = new ArrayList<>();
        // Null entries in chartDataList are skipped, so only non-null data sets are charted.
        for (LineDataSet dataSet : result.chartDataList) {
            if (dataSet != null) {
                dataSets.add(dataSet);
            }
        }
        LineData data = new LineData(dataSets);
        chart.setData(data);
        chart.invalidate();
        // The answer arrives in onResultUploaded, which starts the device write.
        presenter.uploadResult(result);
        showAudiometryKind(result);
    }

    @Override
    public void showDiagnose(String diagnose, String hearingThresholdLeft, String hearingThresholdRight) {
        ((TextView)findView(R.id.tvDiagnose)).setText(diagnose);
        TextView tvLeftResult = findView(R.id.tvLeftHearingThreshold);
        // An empty or null threshold leaves its view with the visibility set in the layout.
        if (!TextUtils.isEmpty(hearingThresholdLeft)) {
            tvLeftResult.setVisibility(View.VISIBLE);
            tvLeftResult.setText(hearingThresholdLeft);
        }
        TextView tvRightResult = findView(R.id.tvRightHearingThreshold);
        if (!TextUtils.isEmpty(hearingThresholdRight)) {
            tvRightResult.setVisibility(View.VISIBLE);
            tvRightResult.setText(hearingThresholdRight);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_professional_audiometry_result;
    }

    @Override
    protected void exitActivity() {
        // While loading, back only raises a debug toast and stays on this screen; with no result
        // (a failed calculation) it just leaves.
        if (loading) {
            ToastUtil.log("等会吧，已经在销毁了...");
        } else if (finalResult == null) {
            super.exitActivity();
        } else {
            goToCalibration();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the global context that initView set.
        AppState.getInstance().context = null;
        dismissWriteParamDialog();
        dismissCongratulationDialog();
        releasePrescriptionSender();
    }

    private class GoToCalibrationClickListener extends  ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.btnGo2Calibration:
                    goToCalibration();
                    break;
            }
        }
    }

    private void writeParamsToDevice() {
        writingParams = true;
        // With both aids connected, Right is written first and gets the dialog. Left is then
        // prepared with prepareWrite and written straight after it.
        for (int i = 0; i< sides.size(); i++) {
            EarSide side = sides.get(i);
            if (i == 0) {
                dismissWriteParamDialog();
                writeParamDialog = new WriteParam2DeviceDialog(this, side, 17);
                writeParamDialog.show();
            } else {
                DeviceCommands.prepareWrite(side);
            }
            DeviceCommands.writeParams(side, finalResult, true);
        }
    }

    private void checkDeviceAndWrite() {
        boolean leftIsOn = ConnectionState.isLeftConnected();
        boolean rightIsOn = ConnectionState.isRightConnected();
        // 两个设备都未连接，提示用户
        if (!leftIsOn && !rightIsOn) {
            ToastUtil.show(R.string.disconnected);
            // Nothing to write, so the chain ends here: back and the button lead on to calibration.
            updateGoButton(ResUtil.getString(R.string.tab_item_calibration));
            loading = false;
            goButton.setEnabled(true);
            return;
        }
        // Cleared so that sides from an earlier run are not written twice.
        sides.clear();
        if (rightIsOn) {
            sides.add(EarSide.Right);
        }
        if (leftIsOn) {
            sides.add(EarSide.Left);
        }
        // 左右其中一个设备处于打开状态，就可以操作
        if (!sides.isEmpty()) {
            writeParamsToDevice();
        }
    }

    private void onParamsWritten() {
        ToastUtil.log("写入验配参数完成了。。。");
        // Cleared before the next step so any later 247 event is dropped. The session is then
        // reset, the dialog closed and the Calibrator step started.
        writingParams = false;
        SessionManager.reset();
        sides.clear();
        dismissWriteParamDialog();
        startPrescriptionSender();
    }

    @Override
    public void onEventBusMessage(MdlEventBus eventBus) {
        // The base class handles the event first, and this screen only acts on type 247 during a
        // write.
        super.onEventBusMessage(eventBus);
        // 247：验配参数写入完成
        if (eventBus.eventType == 247 && writingParams) {
            onParamsWritten();
        }
    }

    @Override
    public void onResultUploaded(MdlBaseHttpResp resp) {
        // 自动下发设备
        checkDeviceAndWrite();
    }

    private void dismissWriteParamDialog() {
        if (writeParamDialog != null) {
            if (writeParamDialog.isShowing()) {
                writeParamDialog.dismiss();
            }
            writeParamDialog = null;
        }
    }

    private void dismissCongratulationDialog() {
        if (congratulationDialog != null) {
            if (congratulationDialog.isShowing()) {
                congratulationDialog.dismiss();
            }
            congratulationDialog = null;
        }
    }

    private void showReAudiometryNotice(ArrayList<MdlAudiometryItem> audiometryItems) {
        if (audiometryItems == null || audiometryItems.isEmpty()) {
            return;
        }
        int num = 0;
        for (MdlAudiometryItem audiometryItem : audiometryItems) {
            // Counts the items whose firstDB is 60 and whose db is 70. With two or more, for
            // example three such items, the notice is shown with the count 3. With one or none it
            // stays hidden.
            if (audiometryItem.firstDB == 60 &&
                    audiometryItem.db == 70) {
                num ++;
            }
        }

        if (num >= 2) {
            TextView tvReAudiometryNotice = findView(R.id.tvReAudiometryNotice);
            tvReAudiometryNotice.setVisibility(View.VISIBLE);
            tvReAudiometryNotice.setText(ResUtil.getFormattedString(R.string.re_audiometry_notice, num));
        }
    }
}
