/*
 * Shows one saved hearing test record and lets the user delete it or write its fitting values to
 * the connected earpieces. initView reads the record from the intent and hands its details to the
 * presenter. When onLoadResult gets a successful result, that result is stored in finalResult,
 * analyzed and drawn on the chart. The fitting button needs this stored result. It picks the
 * connected ears the presenter accepts and writes each one in turn. Event 247, received while
 * writingParams is set, ends the write, resets the session and asks the presenter to upload the
 * fitting.
 */
package cn.sellavia.hxtws.ui.audiometry;

import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.app.Dialog;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlTestRecord;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.TestRecordDetailPresenter;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.TestRecordDetailView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestRecordDetailActivity extends MVPBaseActivity<TestRecordDetailPresenter> implements TestRecordDetailView {
    /**
     * Set from the intent in initView. It supplies the id used for deletion and the date shown on
     * screen.
     */
    private MdlTestRecord testRecord;
    /**
     * Null until a response with Code 0 reaches onLoadResult. startFitting refuses to run while it
     * is null.
     */
    private VOAudiometryFinalResult finalResult;
    private LineChart chart;

    private CommonDialog deleteDialog;
    private WriteParam2DeviceDialog writeParamDialog;
    /**
     * Ears chosen by checkConnectionAndWrite, in write order. The right ear is added before the
     * left, so when both are connected the right ear comes first and gets the dialog.
     */
    private List<EarSide> earsToWrite = new ArrayList<>();
    /**
     * Set only by writeParamsToDevices and cleared in onWriteComplete. Event 247 is ignored unless
     * this is true.
     */
    public boolean writingParams;

    /**
     * Reads the field into a local first. It clears the reference even when the dialog is already
     * hidden, so a later call does nothing.
     */
    private void dismissWriteParamDialog() {
        Dialog d = writeParamDialog;
        if (d != null) {
            if (d.isShowing()) {
                d.dismiss();
            }
            writeParamDialog = null;
        }
    }

    private void showDeleteDialog() {
        // Confirming sends the record id to the presenter. A successful delete reaches
        // onDeleteResult, which returns RESULT_OK to the list screen.
        deleteDialog = new CommonDialog(this, "", ResUtil.getString(R.string.delete_test_record_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onCancel() {
                dismissDeleteDialog();
            }

            @Override
            public void onConfirm() {
                dismissDeleteDialog();
                Map<String, Object> params = new HashMap<>();
                params.put("id", testRecord.id);
                presenter.deleteRecord(params);
            }
        });
        deleteDialog.show();
    }

    private void startFitting() {
        // finalResult stays null until a successful onLoadResult, so a tap before that only logs
        // and writes nothing.
        if (testRecord == null || finalResult == null) {
            ToastUtil.log("\u9a9a\u5e74\uff0c\u6570\u636e\u6ca1\u6709\u51c6\u5907\u597d\uff0c\u68c0\u67e5\u6570\u636e");
            return;
        }
        checkConnectionAndWrite();
    }

    private void initChart() {
        chart = findView(R.id.chartData);
        // Sets up the chart with the default x values and an axis range of 20 to 120, before any
        // data is loaded.
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 20, 120, true);
    }

    @Override
    protected void initView() {
        initToolbar();
        MdlTestRecord record = getIntent().getParcelableExtra("_CONTENT");
        testRecord = record;
        // A missing record ends the screen at once, so the chart is never set up and no parsing
        // starts.
        if (record == null) {
            ToastUtil.show(R.string.load_data_error);
            finish();
            return;
        }
        ToastUtil.log("\u4f20\u5165\u7684\u6570\u636e:%s", record.toString());
        TextView tvDate = findView(R.id.tvDate);
        tvDate.setText(record.testTime);

        // The delete button and the fitting text each get their own ToolbarClickListener, and both
        // are dispatched by view id.
        findView(R.id.btnDel).setOnClickListener(new ToolbarClickListener());

        initChart();
        presenter.parseDetails(record.details);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_record_detail;
    }

    private class ToolbarClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.btnDel) {
                showDeleteDialog();
            } else if (id == R.id.toolbarRight) {
                startFitting();
            }
        }
    }

    protected void initToolbar() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
        TextView tvRight = findView(R.id.toolbarRight);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setTextSize(ResUtil.getFontSize(R.dimen.font_24));
        tvRight.setText(R.string.fittin);
        tvRight.setTextColor(ResUtil.getColor(R.color.dc_text_action_fittin));
        tvRight.setOnClickListener(new ToolbarClickListener());
    }

    @Override
    protected int getTitleId() {
        return R.string.audiometry_result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDeleteDialog();
        dismissWriteParamDialog();
    }

    private void dismissDeleteDialog() {
        Dialog d = deleteDialog;
        if (d != null) {
            if (d.isShowing()) {
                d.dismiss();
            }
            deleteDialog = null;
        }
    }

    @Override
    protected TestRecordDetailPresenter createPresenter() {
        return new TestRecordDetailPresenter(this);
    }

    @Override
    public void onLoadResult(MdlBaseHttpResp<VOAudiometryFinalResult> r) {
        // Any other Code is ignored, so the chart stays empty and fitting stays blocked.
        if (r.Code == 0) {
            setFinalResult(r.Data);
        }
    }

    private void setFinalResult(VOAudiometryFinalResult r) {
        finalResult = r;
        presenter.analyzeResult(r);
        showChartData(r);
    }

    private void showChartData(VOAudiometryFinalResult r) {
        List<ILineDataSet> dataSets = new ArrayList<>();
        // Null data sets are skipped. The list itself must not be null.
        for (LineDataSet ds : r.chartDataList) {
            if (ds != null) {
                dataSets.add(ds);
            }
        }
        chart.setData(new LineData(dataSets));
        chart.invalidate();

    }

    @Override
    public void onUploadResult(MdlBaseHttpResp r) {
        if (r.Code == 0) {
            ToastUtil.show(R.string.handle_success);
        }
    }

    @Override
    public void onDeleteResult(MdlBaseHttpResp r) {
        // The list screen refreshes only when it receives RESULT_OK, so a failed delete leaves its
        // data unchanged.
        if (r.Code == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void showEarResult(EarSide ear, String txt, String db) {
        int txtId;
        int dbId;
        // Every value other than EarSide.Left uses the right-side views.
        if (EarSide.Left == ear) {
            txtId = R.id.tvLeftResultTxt;
            dbId = R.id.tvLeftResultDB;
        } else {
            txtId = R.id.tvRightResultTxt;
            dbId = R.id.tvRightResultDB;
        }
        TextView tvTxt = findView(txtId);
        tvTxt.setVisibility(View.VISIBLE);

        tvTxt.setText(txt);
        TextView tvDB = findView(dbId);
        tvDB.setVisibility(View.VISIBLE);
        tvDB.setText(db);
    }

    private void checkConnectionAndWrite() {
        boolean left = ConnectionState.isLeftConnected();
        boolean right = ConnectionState.isRightConnected();
        // Returns before touching earsToWrite when no ear is connected, so the earlier selection
        // is kept.
        if (!left && !right) {
            ToastUtil.show(R.string.disconnected);
            return;
        }
        earsToWrite.clear();
        if (right) {
            // The presenter may return null to skip an ear. If it skips both, nothing is written
            // and writingParams is unchanged.
            EarSide ear = presenter.checkEar(EarSide.Right, finalResult);
            if (ear != null) {
                earsToWrite.add(ear);
            }
        }
        if (left) {
            EarSide ear = presenter.checkEar(EarSide.Left, finalResult);
            if (ear != null) {
                earsToWrite.add(ear);
            }
        }
        if (!earsToWrite.isEmpty()) {
            writeParamsToDevices();
        }
    }

    private void writeParamsToDevices() {
        writingParams = true;
        for (int i = 0; i < earsToWrite.size(); i++) {
            EarSide ear = earsToWrite.get(i);
            // Only the first ear opens the progress dialog, with the value 17. Any later ear is
            // only prepared with prepareWrite.
            if (i == 0) {
                dismissWriteParamDialog();
                writeParamDialog = new WriteParam2DeviceDialog(this, ear, 17);
                writeParamDialog.show();
            } else {
                DeviceCommands.prepareWrite(ear);
            }

            SparseIntArray hearing = null;
            if (ear == EarSide.Left) {
                hearing = finalResult.leftHearingDB;
            } else if (ear == EarSide.Right) {
                hearing = finalResult.rightHearingDB;
            }
            if (hearing != null) {
                // SparseIntArray.get returns 0 for a missing key, so a stored value of 0 also
                // counts as absent. The fill writes into finalResult's own array, so writeParams
                // receives the completed values.
                if (hearing.get(ChartDefaults.frequencies[0]) == 0) {
                    //250不存在
                    ToastUtil.log("HZ 250 \u4e0d\u5b58\u5728\uff0c\u9700\u8981\u8d4b\u4e88\u9ed8\u8ba4\u503c");
                    // Weighted fill from the second and third frequencies. For example, 40 and 60
                    // give 40*0.75 + 60*0.25 = 45. The int cast drops any fraction, so 45.5 would
                    // become 45.
                    int hz250 = (int) (hearing.get(ChartDefaults.frequencies[1]) * 0.75 + hearing.get(ChartDefaults.frequencies[2]) * 0.25);
                    hearing.put(ChartDefaults.frequencies[0], hz250);
                }
                if (hearing.get(ChartDefaults.frequencies[ChartDefaults.frequencies.length - 1]) == 0) {
                    //6k不存在
                    ToastUtil.log("HZ 6K \u4e0d\u5b58\u5728\uff0c\u9700\u8981\u8d4b\u4e88\u9ed8\u8ba4\u503c");
                    // Weighted fill from the fourth and fifth frequencies. For example, 50 and 70
                    // give 50*0.2 + 70*0.8 = 66.
                    int hz6k = (int) (hearing.get(ChartDefaults.frequencies[3]) * 0.2 + hearing.get(ChartDefaults.frequencies[4]) * 0.8);
                    hearing.put(ChartDefaults.frequencies[ChartDefaults.frequencies.length - 1], hz6k);
                }
                // An ear with no hearing array is prepared, and may get the dialog, but gets no
                // writeParams call.
                DeviceCommands.writeParams(ear, finalResult);
            }
        }
    }

    @Override
    public void onEventBusMessage(MdlEventBus busEvent) {
        super.onEventBusMessage(busEvent);
        int eventType = busEvent.eventType;
        if (eventType == 247) {
            if (writingParams) {
                onWriteComplete();
            }
        }
    }

    /**
     * writingParams is cleared first, so a repeated 247 event cannot upload a second time. The
     * upload runs after SessionManager.reset.
     */
    private void onWriteComplete() {
        ToastUtil.log("\u5199\u5165\u9a8c\u914d\u53c2\u6570\u5b8c\u6210\u4e86\u3002\u3002\u3002");
        writingParams = false;
        SessionManager.reset();
        earsToWrite.clear();
        // The upload is started before the dialog is dismissed. The success toast comes later,
        // through onUploadResult.
        presenter.uploadFitting();
        dismissWriteParamDialog();
    }
}
