/*
 * Runs a calibration tab where the user picks one of four listening problems, writes a repair to
 * each connected ear, and can later revoke it. Tapping a row toggles it in selectedAnswers and
 * passes the choice to the connected ears through the presenter. The row's repair button builds
 * one gain parameter per connected side, and writeParams sends them. When event 247 arrives during
 * a write, onWriteFinished either moves the answer into fixedAnswers (stage 1) or clears it (stage
 * 2), updates a per-device repair counter in Preferences, reports to the presenter and queries the
 * curves again. Once a counter reaches three its row is disabled, and the session started in
 * initData refreshes the chart and these enabled flags after it connects.
 */
package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.Preferences;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ShowGifDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.VODebugItem;
import cn.sellavia.hxtws.entity.VODeviceParam4Calibration;
import cn.sellavia.hxtws.ui.tab.mvp.presenter.CalibrationPresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.CalibrationView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.adapter.recycler.WrapContentLinearLayoutManager;
import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.dialogs.OneButtonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseFragment;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabItemCalibrationFragment extends MVPBaseFragment<CalibrationPresenter> implements CalibrationView {

    /**
     * One flag per answer row, indexed like debugItems; onAnswerClick clears the previous row
     * before setting a new one, so indexOfChecked finds the current choice.
     */
    private boolean[] selectedAnswers = new boolean[4];
    /**
     * The answer whose repair was last written; it is filled from selectedAnswers in stage 1 and
     * read by revokeRepair and updateFixTimes.
     */
    private boolean[] fixedAnswers = new boolean[4];
    /**
     * Set just before a write starts, so onWriteFinished knows whether to record a repair or undo
     * one.
     */
    private int stage = 0;//1 repair, 2 revoke repair.
    /**
     * Built fresh for each write, with at most one entry per connected side (right first, then
     * left); writeParams walks it in order.
     */
    private List<VODeviceParam4Calibration> calibrationParams = new ArrayList<>();
    private List<VODebugItem> debugItems = new ArrayList<>();
    private MyRecyclerAdapter<VODebugItem> answerAdapter;
    private MyRecyclerView<VODebugItem> answerRecyclerView;
    private AudioTestController sessionHelper;
    private LineChart lineChart;
    /**
     * True from writeParams until onWriteFinished; event 247 is ignored while it is false.
     */
    private boolean writing = false;
    /**
     * Row that onAnswerClick last toggled, or -1; it lets a new tap clear the old row first.
     */
    private int selectedIndex = -1;
    private CommonDialog commonDialog;
    private OneButtonDialog oneButtonDialog;
    private ShowGifDialog gifDialog;
    private TabActivity tabActivity;
    private WriteParam2DeviceDialog writeParamDialog;
    private TextView askText;
    /**
     * Holds the result of sessionHelper.start(); the session callbacks and event 226 reset it to
     * false.
     */
    public boolean busy;

    public static TabItemCalibrationFragment newInstance() {
        return new TabItemCalibrationFragment();
    }

    @Override
    protected CalibrationPresenter createPresenter() {
        return new CalibrationPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_item_debug;
    }

    @Override
    protected void initData() {
        // With neither ear connected there is nothing to read; event 225 calls this again once an
        // ear connects.
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            return;
        }
        startSession();
    }

    @Override
    protected void initView(View view) {
        initChart();
        askText = findView(R.id.tvAsk);
        initRecyclerView();
    }

    private void initChart() {
        lineChart = findView(R.id.chartData);
        // An empty LineData is set so the chart already has a data object before the presenter
        // delivers curves to showLineData.
        DeviceBusyChecker.setupChart(lineChart, ChartDefaults.DEFAULT_X_VALUES, 0, 80, false);
        lineChart.setData(new LineData());
    }

    private void initRecyclerView() {
        answerRecyclerView = findView(R.id.recyclerViewAnswer);
        // The same list instance is shared with the adapter, so the items initAnswers adds later
        // show up after notifyDataSetChanged.
        answerRecyclerView.setDataList(debugItems);
        LinearLayoutManager manager = new WrapContentLinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        answerRecyclerView.setLayoutManager(manager);
        // The adapter must exist before initAnswers, because initAnswers calls
        // answerAdapter.notifyDataSetChanged.
        initAdapter();
        answerRecyclerView.setAdapter(answerAdapter);
        answerRecyclerView.setLoadingMoreEnabled(false);
        answerRecyclerView.setPullRefreshEnabled(false);

        //init
        initAnswers();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Assigned before the superclass call, so any setup that call triggers already sees the
        // activity that dialogs, loading toasts and the session controller use.
        tabActivity = (TabActivity) getActivity();
        super.onActivityCreated(savedInstanceState);
    }

    private void initAdapter() {
        answerAdapter = new MyRecyclerAdapter<VODebugItem>(getContext(), R.layout._item_fragment_tab_item_debug, debugItems) {
            @Override
            public void convert(RecyclerViewHolder holder, VODebugItem item, int position) {
                // Selected rows show their repair button. That button does not use its own
                // position; onRepairClick reads selectedAnswers.
                holder.getConvertView().setSelected(item.selected);
                TextView textView = holder.getView(R.id.tvQuestion);
                textView.setText(item.name);
                textView.setEnabled(item.enabled);
                holder.setVisible(R.id.tvRepair, item.selected);
                holder.setOnClickListener(R.id.tvRepair, new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        onRepairClick();
                    }
                });
            }
        };
        answerAdapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, View view, int pos) {
                // The click position is one higher than the list index, so 1 is subtracted before
                // indexing debugItems. A row disabled by refreshItemsEnabled or updateFixTimes
                // gets the limit dialog instead.
                if (debugItems.get(pos - 1).enabled) {
                    onAnswerClick(pos - 1);
                } else {
                    showFixTimesLimitDialog();
                }
            }
        });
    }

    private void initAnswers() {
        ToastUtil.log("什么时候初始化参数================================================================================");
        // The array order fixes the meaning of indices 0 to 3 in selectedAnswers, fixedAnswers and
        // the Preferences counter keys.
        int[] answerStrings = {R.string.answer1, R.string.answer2, R.string.answer3, R.string.answer4};
        for (int i = 0; i < 4; i++) {
            String answer = ResUtil.getString(answerStrings[i]);
            VODebugItem item = new VODebugItem(answer);
            debugItems.add(item);
        }
        answerAdapter.notifyDataSetChanged();
    }

    private void onRepairClick() {
        //试一试
        boolean leftConnected = ConnectionState.isLeftConnected();
        boolean rightConnected = ConnectionState.isRightConnected();
        if (leftConnected || rightConnected) {
            // tryRepair checks the connection again before it does anything.
            tryRepair();
        } else {
            ToastUtil.show(R.string.device_no_connected);
        }
    }

    private void tryRepair() {
        //可以发送试试
        boolean leftConnected = ConnectionState.isLeftConnected();
        boolean rightConnected = ConnectionState.isRightConnected();
        if (!leftConnected && !rightConnected) {
            ToastUtil.show(R.string.disconnected);
            return;
        }
        // Without a chosen row there is nothing to repair, so the user is told to pick one.
        int selectedAnswer = indexOfChecked(selectedAnswers);
        if (selectedAnswer == -1) {
            ToastUtil.show(R.string.no_check_calibration_answer);
            return;
        }
        int times = getFixTimes(selectedAnswer);
        // Answers 1 and 2 get a guided walkthrough the first time (stored count 0). The
        // walkthrough ends in showSolvedDialog, which only calls startRepair if the user keeps
        // going. Any other answer, or a later attempt, writes right away.
        if ((selectedAnswer == 1 || selectedAnswer == 2) && times == 0) {
            showFixGuideDialog(selectedAnswer);
        } else {
            startRepair();
        }
    }

    private void revokeRepair() {
        boolean leftConnected = ConnectionState.isLeftConnected();
        boolean rightConnected = ConnectionState.isRightConnected();
        if (!leftConnected && !rightConnected) {
            ToastUtil.show(R.string.disconnected);
            return;
        }
        // Revoking works on the answer recorded by the last successful repair, not on the current
        // selection.
        int fixedIndex = indexOfChecked(fixedAnswers);
        if (fixedIndex == -1) {
            ToastUtil.show(R.string.no_check_calibration_fix);
            return;
        }
        // Setting stage 2 makes onWriteFinished lower the counter and restore the question text
        // rather than record a new repair.
        stage = 2;

        calibrationParams.clear();
        if (rightConnected) {
            // The presenter may return null for a side, and such a side is skipped. If neither
            // side yields a parameter, no write or loading indicator starts.
            VODeviceParam4Calibration param = presenter.buildRevokeParam(EarSide.Right, fixedAnswers);
            if (param != null) {
                calibrationParams.add(param);
            }
        }
        if (leftConnected) {
            VODeviceParam4Calibration param = presenter.buildRevokeParam(EarSide.Left, fixedAnswers);
            if (param != null) {
                calibrationParams.add(param);
            }
        }
        if (!calibrationParams.isEmpty()) {
            ToastUtil.showLoading(tabActivity, R.string.writing_2_device);
            writeParams();
        }
    }

    private void startRepair() {
        //进行中
        stage = 1;
        calibrationParams.clear();
        if (ConnectionState.isRightConnected()) {
            // Uses the state of each side at this moment. Only sides for which the presenter
            // returns a parameter are written.
            VODeviceParam4Calibration param = presenter.buildRepairParam(EarSide.Right, selectedAnswers);
            if (param != null) {
                calibrationParams.add(param);
            }
        }
        if (ConnectionState.isLeftConnected()) {
            VODeviceParam4Calibration param = presenter.buildRepairParam(EarSide.Left, selectedAnswers);
            if (param != null) {
                calibrationParams.add(param);
            }
        }
        if (!calibrationParams.isEmpty()) {
            writeParams();
        }
    }

    @Override
    public void onEventBusMessage(MdlEventBus busMessage) {
        super.onEventBusMessage(busMessage);
        switch (busMessage.eventType) {
            // Event codes are compared as raw numbers; 225 reruns initData, 226 clears busy, and
            // 247 completes a write in progress.
            case 225:
                // An ear connected while the tab exists: read it as when the tab opens.
                initData();
                break;
            case 226: {
                busy = false;
            }
            break;
            case 247:
                if (writing) {
                    //写入成功
                    onWriteFinished();
                }
                break;
            default:
                break;
        }
    }

    private void onWriteFinished() {
        //写入成功
        calibrationParams.clear();
        dismissWriteParamDialog();
        ToastUtil.dismissLoading(tabActivity);
        writing = false;
        int previousIndex = -1;
        // Stage 1 records a finished repair: the selection is cleared, the chosen answer is copied
        // into fixedAnswers, and the question line becomes a revoke button.
        if (stage == 1) {
            //进行中
            selectedIndex = -1;
            clearSelection();
            // Read before selectedAnswers is wiped, so the report carries the repaired index.
            previousIndex = indexOfChecked(selectedAnswers);
            System.arraycopy(selectedAnswers, 0, fixedAnswers, 0, selectedAnswers.length);
            Arrays.fill(selectedAnswers, false);
            //变换一下问句
            askText.setGravity(Gravity.END);
            askText.setText(R.string.revoke_repair);
            askText.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    revokeRepair();
                }
            });
            // Must come after the arraycopy, because updateFixTimes finds its row through
            // fixedAnswers.
            updateFixTimes(true);
            dismissCommonDialog();

            //一般是成功的
            commonDialog = new CommonDialog(getContext(), ResUtil.getString(R.string.repair_ok), ResUtil.getString(R.string.repair_ok_notice), new CommonDialog.OnDialogClickListener() {
                @Override
                public void onCancel() {
                    dismissCommonDialog();
                }

                @Override
                public void onConfirm() {
                    dismissCommonDialog();
                    // Confirming the success dialog switches the activity to the home tab.
                    tabActivity.selectTab(R.id.rbHome);
                }
            });
            commonDialog.show();
        } else if (stage == 2) {
            // Runs before fixedAnswers is cleared, since updateFixTimes needs the revoked index.
            // For example, a count of 2 becomes 1 and the row is enabled again.
            updateFixTimes(false);
            previousIndex = indexOfChecked(fixedAnswers);
            //修复阶段
            Arrays.fill(fixedAnswers, false);
            //变换一下问句
            askText.setGravity(Gravity.START);
            askText.setText(R.string.click_need_repair_question);
            askText.setOnClickListener(null);
        }
        // previousIndex stays -1 if stage is neither 1 nor 2.
        presenter.reportRepair(stage, previousIndex);
        refreshCurves();
    }

    private void refreshCurves() {
        // Queries both ears together when both are connected, otherwise just the one connected
        // side; with none connected nothing is requested.
        if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            presenter.queryBothSides();
        } else if (ConnectionState.isLeftConnected()) {
            presenter.querySide(EarSide.Left);
        } else if (ConnectionState.isRightConnected()) {
            presenter.querySide(EarSide.Right);
        }
    }

    private void clearSelection() {
        // Clears only the row flags the adapter draws. Callers reset selectedAnswers themselves
        // when they need to.
        for (VODebugItem vdi : debugItems) {
            vdi.selected = false;
        }
        answerAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResId() {
        return R.string.tab_item_calibration_title;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the session controller and dismisses every dialog this fragment may still hold,
        // so none outlives it.
        releaseSession();
        dismissGifDialog();
        dismissCommonDialog();
        dismissOneButtonDialog();
        dismissWriteParamDialog();
        if (answerRecyclerView != null) {
            answerRecyclerView.destroy();
            answerRecyclerView = null;
        }
    }

    private void releaseSession() {
        if (sessionHelper != null) {
            sessionHelper.release();
        }
    }

    @Override
    public void showUploadResult(MdlBaseHttpResp resp) {
        ToastUtil.log("上传调试数据到server结果:%d", resp.Code);
    }

    /**
     * 选中或取消选中答案，并同步到已连接的耳机
     *
     * @param index 答案序号
     * @param flag  是否选中
     */
    private void setAnswerSelected(int index, boolean flag) {
        debugItems.get(index).selected = flag;
        // Redraws only this row, then keeps selectedAnswers in step with the row flag before
        // telling the ears.
        answerRecyclerView.refreshItem(index);
        selectedAnswers[index] = flag;
        // The presenter call depends on which ears are connected: one call for both sides, or one
        // for the single connected side.
        if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            presenter.selectAnswerBothSides(index, flag);
        } else if (ConnectionState.isLeftConnected()) {
            presenter.selectAnswer(EarSide.Left, index, flag);
        } else if (ConnectionState.isRightConnected()) {
            presenter.selectAnswer(EarSide.Right, index, flag);
        }
    }

    private void dismissGifDialog() {
        if (gifDialog != null) {
            if (gifDialog.isShowing()) {
                gifDialog.dismiss();
            }
            gifDialog = null;
        }
    }

    private void dismissWriteParamDialog() {
        if (writeParamDialog != null) {
            if (writeParamDialog.isShowing()) {
                writeParamDialog.dismiss();
            }
            writeParamDialog = null;
        }
    }

    /**
     * 显示修复步骤动图
     *
     * @param selectedAnswer 选中的答案
     */
    private void showFixGuideDialog(int selectedAnswer) {
        final int[] gifFramesArray;
        final String[] gifHintsArray;
        // Answer 2 gets the shriek-fix steps. Every other caller (only answer 1 reaches here from
        // tryRepair) gets the dull-voice steps. Each frames array pairs an image with each hint.
        if (selectedAnswer == 2) {
            gifHintsArray = ResUtil.getStringArray(R.array.fix_shriek_voice_steps);
            gifFramesArray = new int[]{R.drawable.ic_follow_me, R.drawable.gif_replace_rubber_plug_3, R.drawable.gif_replace_rubber_plug_3};
        } else {
            gifHintsArray = ResUtil.getStringArray(R.array.fix_dull_voice_steps);
            gifFramesArray = new int[]{R.drawable.ic_follow_me, R.drawable.gif_fix_dull_voice, R.drawable.gif_fix_dull_voice};
        }
        // Only one gif dialog is kept; a previous one is dismissed before the field is replaced.
        dismissGifDialog();
        gifDialog = new ShowGifDialog(getContext(), gifHintsArray, gifFramesArray, new ShowGifDialog.GifFinishListener() {
            @Override
            public void onFinished() {
                showSolvedDialog(selectedAnswer);
            }
        });
        gifDialog.show();
    }

    /**
     * 同一个问题修复不得超过3次
     */
    private void showFixTimesLimitDialog() {
        dismissOneButtonDialog();
        // The button only closes the dialog. The row stays disabled until a revoke lowers its
        // counter.
        oneButtonDialog = new OneButtonDialog(getContext(), ResUtil.getString(R.string.fix_times_greater_than_3), new OneButtonDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
            }
        });
        oneButtonDialog.show();
    }

    private void dismissOneButtonDialog() {
        if (oneButtonDialog != null) {
            if (oneButtonDialog.isShowing()) {
                oneButtonDialog.dismiss();
            }
            oneButtonDialog = null;
        }
    }

    private void showPowerOffStepsDialog() {
        int[] gifFramesArray = new int[]{R.drawable.gif_power_off, R.drawable.gif_guide_3};
        final String[] powerOffSteps = ResUtil.getStringArray(R.array.power_off_steps);
        dismissGifDialog();
        gifDialog = new ShowGifDialog(getContext(), powerOffSteps, gifFramesArray, new ShowGifDialog.GifFinishListener() {
            @Override
            public void onFinished() {
                //不要再显示了
                Preferences.putBoolean("_SHOW_POWER_OFF_STEPS", true);
            }
        });
        gifDialog.show();
    }

    private void showPowerOffNotice() {
        // The notice appears when the tab is hidden, and stops appearing after the power-off steps
        // have been watched once.
        if (Preferences.getBoolean("_SHOW_POWER_OFF_STEPS")) {
            return;
        }
        dismissOneButtonDialog();
        oneButtonDialog = new OneButtonDialog(getContext(), R.string.notice, R.string.power_off_notice, new OneButtonDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                showPowerOffStepsDialog();
            }
        });
        oneButtonDialog.show();
        // The button text is replaced after show(), overriding the dialog's default label.
        oneButtonDialog.button.setText(R.string.next_work);
    }

    //询问问题是否已解决
    private void showSolvedDialog(int selectedAnswer) {
        dismissCommonDialog();
        commonDialog = new CommonDialog(getContext(), "", ResUtil.getString(R.string.problem_been_solved), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onCancel() {
                // Declining puts the selection back to nothing, both the row flags and
                // selectedAnswers, so no repair is written.
                dismissCommonDialog();
                //还原问题
                clearSelection();
                Arrays.fill(selectedAnswers, false);
            }

            @Override
            public void onConfirm() {
                dismissCommonDialog();
                //修复
                startRepair();
            }
        });
        commonDialog.show();
        // Button texts and colours are set after show(), replacing the dialog's defaults.
        commonDialog.leftButton.setTextColor(ResUtil.getColor(R.color.dc_text_action_black));
        commonDialog.leftButton.setText(R.string.solved);
        commonDialog.rightButton.setTextColor(ResUtil.getColor(R.color.dc_text_action_black));
        commonDialog.rightButton.setText(R.string.continue_2_solve);
        commonDialog.messageText.setGravity(Gravity.CENTER);
    }

    private void dismissCommonDialog() {
        if (commonDialog != null) {
            if (commonDialog.isShowing()) {
                commonDialog.dismiss();
            }
            commonDialog = null;
        }
    }

    private void startSession() {
        // The controller is created once and reused. Later calls, such as event 225, just start it
        // again.
        if (sessionHelper == null) {
            sessionHelper = new AudioTestController(tabActivity, null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    busy = false;
                    refreshCurves();
                    // A connected session is the point where a device MAC is expected, so the
                    // rows' enabled flags are read from the stored counters here.
                    refreshItemsEnabled();
                }

                @Override
                public void onFailure() {
                    busy = false;
                }

                @Override
                public void onSideChanged(EarSide side) {

                }
            });
        }
        busy = sessionHelper.start();
    }

    /**
     * @return 没有选中时返回-1
     */
    private int indexOfChecked(boolean[] array) {
        // Returns the first true index, or -1 when the array is all false, which callers treat as
        // nothing chosen.
        final int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void showLineData(List<ILineDataSet> lineDataSets) {
        // Replaces the whole chart data set, then invalidates so the new curves are drawn.
        LineData lineData = new LineData(lineDataSets);
        lineChart.setData(lineData);
        lineChart.invalidate();
    }

    /**
     * 这里处理一些修复次数的业务，当前问题修复不得超过3次
     */
    private void refreshItemsEnabled() {
        String deviceMac = getDeviceMac();
        // Without a device MAC no counter key can be built, so the rows keep their current enabled
        // flags.
        if (TextUtils.isEmpty(deviceMac)) {
            return;
        }
        final int size = debugItems.size();
        for (int i = 0; i < size; i++) {
            VODebugItem vdi = debugItems.get(i);
            // The key combines the row index with the device MAC, so each device keeps its own
            // count per answer. A row is enabled while its count is below 3.
            vdi.enabled = Preferences.getInt(StringUtils.format("_CALIBRATION_FIX_ITEM_TIMES_ITEM_%d_MAC_%s", i, deviceMac)) < 3;
        }
        answerAdapter.notifyDataSetChanged();
    }

    @NonNull
    private String getDeviceMac() {
        return SessionManager.getDeviceMac();
    }

    private synchronized void updateFixTimes(boolean add) {
        // Only called from onWriteFinished, which makes sure fixedAnswers holds the relevant
        // index.
        int index = indexOfChecked(fixedAnswers);
        if (index == -1) {
            ToastUtil.log("什么鬼，没选中的...");
            return;
        }
        final int times = getFixTimes(index);
        if (add) {
            // Each stored count for the add path: 0 becomes 1 and 1 becomes 2, with the row still
            // enabled; 2 disables the row and saves 3; 3 or more disables it and saves nothing.
            if (times > 1) {
                debugItems.get(index).enabled = false;
                answerRecyclerView.refreshItem(index);
                if (times > 2) {
                    return;
                }
            }
            saveFixTimes(index, times + 1);
        } else {
            debugItems.get(index).enabled = true;
            answerRecyclerView.refreshItem(index);
            // A revoke always enables the row and lowers the count by one, without a lower bound.
            saveFixTimes(index, times - 1);
        }
    }

    private void saveFixTimes(int index, int times) {
        String deviceMac = getDeviceMac();
        // With no device MAC the count is simply not saved.
        if (TextUtils.isEmpty(deviceMac)) {
            return;
        }
        Preferences.putInt(StringUtils.format("_CALIBRATION_FIX_ITEM_TIMES_ITEM_%d_MAC_%s", index, deviceMac), times);
    }

    private int getFixTimes(int index) {
        String deviceMac = getDeviceMac();
        if (TextUtils.isEmpty(deviceMac)) {
            ToastUtil.log("这是不该发生的...");
            // With no MAC the count reads as 0, which makes tryRepair treat answers 1 and 2 as
            // never repaired.
            return 0;
        }
        return Preferences.getInt(StringUtils.format("_CALIBRATION_FIX_ITEM_TIMES_ITEM_%d_MAC_%s", index, deviceMac));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            showPowerOffNotice();
        }
    }

    private void writeParams() {
        // Set before any command is sent, so event 247 arriving during the loop is handled as the
        // end of this write.
        writing = true;
        final int length = calibrationParams.size();
        for (int i = 0; i < length; i++) {
            VODeviceParam4Calibration vdp = calibrationParams.get(i);
            // The first parameter opens the progress dialog for its side. Any later side is
            // prepared with DeviceCommands.prepareWrite instead, and each side then gets its gain
            // written.
            if (i == 0) {
                dismissWriteParamDialog();
                writeParamDialog = new WriteParam2DeviceDialog(getActivity(), vdp.side, 8);
                writeParamDialog.show();
            } else {
                DeviceCommands.prepareWrite(vdp.side);
            }
            DeviceCommands.writeGain(vdp.gain, vdp.side);
        }
    }

    /**
     * 切换选中item，先取消之前选中的
     *
     * @param pos
     */
    private void onAnswerClick(int pos) {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        // Taps on a different row first deselect the old row and tell the ears. A tap on the same
        // row just toggles it.
        if (selectedIndex != -1) {
            if (selectedIndex != pos) {
                setAnswerSelected(selectedIndex, false);
            }
        }
        boolean selected = !debugItems.get(pos).selected;
        setAnswerSelected(pos, selected);
        selectedIndex = pos;
    }
}
