/*
 * Runs a quality-check screen for the connected earpieces. The user picks a side; that side's
 * profile from ProfileManager fills in the volume, firmware version, WDRC switch and four
 * algorithm-state labels, and changes to these are written back to the device. On opening, an
 * AudioTestController is started; while it runs, `initializing` blocks exit and factory reset, and
 * a successful callback loads the profile into the views. Three bulk writes are offered: QC mode,
 * QC recover and factory reset, which sends stored audiometry results. Each sets a flag that tells
 * the type-247 event handler which completion step to run; that step clears the pending list,
 * closes the progress dialog and starts the controller again to reload the data.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.AudioTestController;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.ListPopupWindow;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.ui.setting.mvp.presenter.QcPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.presenter.SettingPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.view.QcView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.dialogs.CommonDialogCallbacks;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.List;

public class QcActivity extends MVPBaseActivity<QcPresenter> implements QcView {
    private RadioGroup deviceGroup;
    /**
     * Null until a side button is checked; only DeviceCheckListener sets it, and volume, WDRC and
     * popup writes all go to this side.
     */
    public EarSide selectedSide;
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    private TextView firmwareText;
    private TextView volumeText;
    private AppCompatSeekBar volumeSeekBar;
    private ImageView wdrcSwitch;

    /**
     * Indices follow the bindStatusView order in initView (AFC 0, NR 1, WNR 2, ASC 3), which
     * refreshQcData relies on.
     */
    private List<TextView> statusViews = new ArrayList<>();
    private CommonDialog resetDialog;
    /**
     * Holds the result of qcTask.start() and is cleared by either controller callback; while true,
     * back navigation and factory reset are refused.
     */
    private boolean initializing;
    private AudioTestController qcTask;

    private ListPopupWindow optionPopup;

    /**
     * Set by both the QC-mode and QC-recover writes, so onQcModeWritten completes either one.
     */
    private boolean writingQcMode;
    private WriteParam2DeviceDialog writeDialog;
    /**
     * Right is added before left, so when both are connected the right side is the one that gets
     * the progress dialog.
     */
    private List<EarSide> pendingSides = new ArrayList<>();
    /**
     * Set only by the factory-reset write; it routes the next type-247 event to onRecoverWritten.
     */
    private boolean recovering;
    private List<VOAudiometryFinalResult> audiometryResults = new ArrayList<>();

    /**
     * Each dismiss helper also nulls its field, so later calls do nothing and onDestroy can call
     * them in any state.
     */
    private void dismissResetDialog() {
        if (this.resetDialog != null) {
            if (this.resetDialog.isShowing()) {
                this.resetDialog.dismiss();
            }
            this.resetDialog = null;
        }
    }

    private void dismissOptionPopup() {
        if (this.optionPopup != null) {
            if (this.optionPopup.isShowing()) {
                this.optionPopup.dismiss();
            }
            this.optionPopup = null;
        }
    }

    private void dismissWriteDialog() {
        if (this.writeDialog != null) {
            if (this.writeDialog.isShowing()) {
                this.writeDialog.dismiss();
            }
            this.writeDialog = null;
        }
    }

    /**
     * The loading indicator shown here is dismissed when a type-247 event arrives.
     */
    private void writeParam(int key, int value) {
        ToastUtil.showLoading(this, R.string.writing_2_device);
        DeviceCommands.setParameter(this.selectedSide, key, value);
    }

    private class StatusClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            TextView textView = (TextView) v;
            // Each label opens a popup built from its own state array, the same array
            // refreshQcData uses to name the device value.
            switch (v.getId()) {
                case R.id.tvNR: {
                    showOptionPopup(textView, R.array.algorithm_state_nr);
                    break;
                }
                case R.id.tvWNR: {
                    showOptionPopup(textView, R.array.algorithm_state_wnr);
                    break;
                }
                case R.id.tvASC: {
                    showOptionPopup(textView, R.array.algorithm_state_asc);
                    break;
                }
                case R.id.tvAFC: {
                    showOptionPopup(textView, R.array.algorithm_state_afc);
                    break;
                }
            }
        }
    }

    private class DeviceCheckListener implements RadioGroup.OnCheckedChangeListener {
        private long lastLeftClick;
        private long lastRightClick;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checks repeated within 200 ms are ignored
            switch (checkedId) {
                case R.id.rbLeft:
                    // Each side keeps its own timestamp; a second callback for the same side
                    // within 200 ms, for example 150 ms later, is logged and ignored.
                    if (System.currentTimeMillis() - this.lastLeftClick < 200L) {
                        ToastUtil.log("左 解决触发两次");
                        break;
                    }
                    this.lastLeftClick = System.currentTimeMillis();
                    selectedSide = EarSide.Left;
                    refreshQcData();
                    break;
                case R.id.rbRight:
                    if (System.currentTimeMillis() - this.lastRightClick < 200L) {
                        ToastUtil.log("右 解决触发两次");
                        break;
                    }
                    this.lastRightClick = System.currentTimeMillis();
                    selectedSide = EarSide.Right;
                    refreshQcData();
                    break;
            }
        }
    }

    /**
     * Builds the list of connected sides; with none connected, nothing is written and no dialog
     * appears.
     */
    private void startQcMode() {
        this.pendingSides.clear();
        if (ConnectionState.isRightConnected()) {
            this.pendingSides.add(EarSide.Right);
        }
        if (ConnectionState.isLeftConnected()) {
            this.pendingSides.add(EarSide.Left);
        }
        if (!this.pendingSides.isEmpty()) {
            writeQcModeParams();
        }
    }

    private void startQcRecover() {
        this.pendingSides.clear();
        if (ConnectionState.isRightConnected()) {
            this.pendingSides.add(EarSide.Right);
        }
        if (ConnectionState.isLeftConnected()) {
            this.pendingSides.add(EarSide.Left);
        }
        if (!this.pendingSides.isEmpty()) {
            writeQcRecoverParams();
        }
    }

    private void confirmResetFactory() {
        // A reset during controller start-up is refused with a toast.
        if (initializing) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        if (TextUtils.equals("tecent", "qc")) {
            dismissResetDialog();
            loadAudiometryResults();
        } else {
            this.resetDialog = new CommonDialog(this, ResUtil.getString(R.string.reset_factory),
                    ResUtil.getString(R.string.reset_factory_notice), new CommonDialog.OnDialogClickListener() {
                @Override
                public void onCancel() {
                    dismissResetDialog();
                }

                @Override
                public void onConfirm() {
                    // Dismissing first keeps only one dialog on screen before the write dialog
                    // opens.
                    dismissResetDialog();
                    loadAudiometryResults();
                }

                @Override
                public boolean handleBackPressed() {
                    return CommonDialogCallbacks.handleBackPressed(this);
                }
            });
            this.resetDialog.show();
        }
    }

    private void showOptionPopup(final TextView anchor, @ArrayRes int itemArrayId) {
        final String[] items = ResUtil.getStringArray(itemArrayId);
        dismissOptionPopup();
        this.optionPopup = new ListPopupWindow(this);
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        this.optionPopup.setAdapter(itemAdapter);
        this.optionPopup.setAnchorView(anchor);
        this.optionPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.optionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.optionPopup.setModal(true);
        this.optionPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parameter key depends on the label: AFC 773, NR 774, WNR 775, ASC 776. The
                // list position itself is written as the value, so the order of each array must
                // match the values the device reports.
                switch (anchor.getId()) {
                    case R.id.tvAFC:
                        writeParam(773, position);
                        break;
                    case R.id.tvNR:
                        writeParam(774, position);
                        break;
                    case R.id.tvWNR:
                        writeParam(775, position);
                        break;
                    case R.id.tvASC:
                        writeParam(776, position);
                        break;
                }
                // The label changes at once, before any reply from the device.
                anchor.setText(items[position]);
                optionPopup.dismiss();
            }
        });
        this.optionPopup.show();
    }

    private void refreshDeviceSelection() {
        // With neither side connected, the screen shows a toast and finishes.
        if (!ConnectionState.isLeftConnected()) {
            if (!ConnectionState.isRightConnected()) {
                ToastUtil.show(R.string.device_no_connected);
                finish();
            }
        }
        // Checking a button fires DeviceCheckListener, which sets selectedSide and loads that
        // side's data; with only one side connected, the other button is hidden.
        if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            this.deviceGroup.check(R.id.rbLeft);
        } else if (ConnectionState.isRightConnected()) {
            this.leftRadio.setVisibility(View.GONE);
            this.deviceGroup.check(R.id.rbRight);
        } else if (ConnectionState.isLeftConnected()) {
            this.rightRadio.setVisibility(View.GONE);
            this.deviceGroup.check(R.id.rbLeft);
        }
    }

    private void bindStatusView(int viewId) {
        TextView tv = findView(viewId);
        tv.setOnClickListener(new StatusClickListener());
        this.statusViews.add(tv);
    }

    private void updateStatusView(int viewPos, int qcValue, @ArrayRes int qcArrayId) {
        TextView tv = this.statusViews.get(viewPos);
        // The label stays disabled unless the value is valid, so no popup can be opened for an
        // unknown state.
        tv.setEnabled(false);
        String[] items = ResUtil.getStringArray(qcArrayId);
        // For example, a value of 4 against a four-item array is out of range: it is logged with
        // the view and the label keeps its old text.
        if (qcValue < 0 || qcValue >= items.length) {
            String msg = StringUtils.format("Qc initStatusView TextView:%s 数值:%d",
                    StringUtils.describe(tv), qcValue);
            DeviceBusyChecker.log(msg);
            ToastUtil.show(R.string.load_data_error);
            return;
        }
        tv.setText(items[qcValue]);
        tv.setEnabled(true);
    }

    private void refreshVolume() {
        ProfileValue profileValue = ProfileManager.getInstance().getProfile(this.selectedSide);
        // With no profile for the side, the bar keeps its current position.
        if (profileValue == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }
        // Seek bar progress is the volume shifted by 10
        this.volumeSeekBar.setProgress(profileValue.volume + 10);
    }

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);
        // Type 247 closes the loading indicator and runs whichever completion step its flags
        // select, 226 closes the screen, and 245 refreshes the volume.
        switch (event.eventType) {
            case 247:
                ToastUtil.dismissLoading(this);
                ToastUtil.log("写入QC参数完成了。。。");
                ToastUtil.show(R.string.handle_success);
                if (writingQcMode) {
                    onQcModeWritten();
                }
                if (recovering) {
                    onRecoverWritten();
                }
                break;
            case 226:
                finish();
                break;
            case 245:
                // The data of a type-245 event is an EarSide. Events for the side not being shown
                // are ignored.
                EarSide side = (EarSide) event.data;
                if (side != this.selectedSide) {
                    return;
                }
                refreshVolume();
                break;
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.qc_mode;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qc;
    }

    @Override
    protected QcPresenter createPresenter() {
        return new QcPresenter(this);
    }

    protected void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    public void clickQcMode(View view) {
        startQcMode();
    }

    public void clickQcModeRecover(View view) {
        startQcRecover();
    }

    public void clickRefresh(View view) {
        loadQcTask();
    }

    public void clickResetFactory(View view) {
        confirmResetFactory();
    }

    @Override
    protected void exitActivity() {
        // Exit is blocked while the controller is still starting.
        if (this.initializing) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        super.exitActivity();
    }

    /**
     * The popup, QC task, write dialog and reset dialog are released so none outlives the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissOptionPopup();
        releaseQcTask();
        dismissWriteDialog();
        dismissResetDialog();
    }

    @Override
    protected void initView() {
        showToolbarLeft();
        this.deviceGroup = findView(R.id.rgDevice);
        this.leftRadio = findView(R.id.rbLeft);
        this.rightRadio = findView(R.id.rbRight);
        this.deviceGroup.setOnCheckedChangeListener(new DeviceCheckListener());
        this.firmwareText = findView(R.id.tvFirmwareVersion);

        this.volumeText = findView(R.id.tvVolume);
        this.volumeSeekBar = findView(R.id.sbVolume);
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether the last progress change came from the user, so
            // onStopTrackingTouch writes only after a real drag.
            boolean fromUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the volume plus 10: progress 10 shows volume 0, and progress 0 shows
                // -10.
                volumeText.setText("音量:" + SessionManager.formatVolume(progress - 10));
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (selectedSide == null) {
                    ToastUtil.show("先点击-->选择左/右耳");
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!this.fromUser) {
                    return;
                }
                // While the connection is busy, the drag is not sent and the bar shows a value the
                // device never received.
                if (ConnectionState.isBusy()) {
                    return;
                }
                if (selectedSide != null) {
                    int volume = seekBar.getProgress() - 10;
                    DeviceCommands.setVolume(selectedSide, volume);
                    // Posting type 245 makes this screen's own handler reload the volume from the
                    // profile for the same side.
                    EventBusPoster.post(new MdlEventBus(245, selectedSide));
                }
            }
        });

        this.wdrcSwitch = findView(R.id.ivWDRCEnable);
        this.wdrcSwitch.setOnClickListener(new WdrcClickListener());
        bindStatusView(R.id.tvAFC);
        bindStatusView(R.id.tvNR);
        bindStatusView(R.id.tvWNR);
        bindStatusView(R.id.tvASC);
        // Runs before loadQcTask; with no device connected, finish is requested but the controller
        // is still started.
        refreshDeviceSelection();
        loadQcTask();
    }

    private class WdrcClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            ImageView imageView = (ImageView) v;
            // The selection flips first, so the image and the written value both use the new
            // state, before the device replies.
            imageView.setSelected(!imageView.isSelected());
            updateSwitchImage(imageView);
            ToastUtil.showLoading(QcActivity.this, R.string.writing_2_device);
            DeviceCommands.setWdrcEnabled(selectedSide, imageView.isSelected());
        }
    }

    private void updateSwitchImage(ImageView imageView) {
        int resId = imageView.isSelected() ? R.drawable.ic_haptic_feedback_switch_on :
                R.drawable.ic_haptic_feedback_switch_off;
        imageView.setImageResource(resId);
    }

    private void refreshQcData() {
        ProfileValue profileValue = ProfileManager.getInstance().getProfile(selectedSide);
        if (profileValue == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }
        // An AFC state of -5 stops the refresh before any view changes; it is only logged.
        if (profileValue.afcState == -5) {
            ToastUtil.log("下次再显示QC数据吧");
            return;
        }
        this.volumeSeekBar.setProgress(profileValue.volume + 10);
        this.firmwareText.setText(StringUtils.format("固件版本号:%s", profileValue.firmwareVersion));
        this.wdrcSwitch.setSelected(profileValue.wdrcEnabled);
        updateSwitchImage(this.wdrcSwitch);
        // Indices 0 to 3 match the bind order in initView.
        updateStatusView(0, profileValue.afcState, R.array.algorithm_state_afc);
        updateStatusView(1, profileValue.nrState, R.array.algorithm_state_nr);
        updateStatusView(2, profileValue.wnrState, R.array.algorithm_state_wnr);
        updateStatusView(3, profileValue.ascState, R.array.algorithm_state_asc);
    }

    private void loadQcTask() {
        // The controller is created once and reused; start is called on every load, and its return
        // value marks the screen as initializing until a callback clears it.
        if (this.qcTask == null) {
            this.qcTask = new AudioTestController(this, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    initializing = false;
                    refreshQcData();
                }

                @Override
                public void onFailure() {
                    initializing = false;
                }

                @Override
                public void onSideChanged(EarSide side) {
                }
            });
        }
        this.initializing = this.qcTask.start();
    }

    private void writeQcModeParams() {
        this.writingQcMode = true;
        for (int i = 0; i < this.pendingSides.size(); ++i) {
            EarSide side = this.pendingSides.get(i);
            // Only the first side gets a progress dialog, with count 13; each later side gets
            // prepareWrite before its own write.
            if (i == 0) {
                dismissWriteDialog();
                this.writeDialog = new WriteParam2DeviceDialog(this, side, 13);
                this.writeDialog.show();
            } else {
                DeviceCommands.prepareWrite(side);
            }
            DeviceCommands.writeQcMode(side);
        }
    }

    private void writeQcRecoverParams() {
        // Sets writingQcMode rather than recovering, so its completion also goes through
        // onQcModeWritten.
        this.writingQcMode = true;
        for (int i = 0; i < this.pendingSides.size(); ++i) {
            EarSide side = this.pendingSides.get(i);
            if (i == 0) {
                dismissWriteDialog();
                this.writeDialog = new WriteParam2DeviceDialog(this, side, 3);
                this.writeDialog.show();
            } else {
                DeviceCommands.prepareWrite(side);
            }
            DeviceCommands.recoverQcMode(side);
        }
    }

    private void writeAudiometryResults() {
        // Same pattern as the QC writes, with count 29 for the first dialog; each result carries
        // its own side.
        this.recovering = true;
        for (int i = 0; i < this.audiometryResults.size(); ++i) {
            VOAudiometryFinalResult result = this.audiometryResults.get(i);
            if (i == 0) {
                dismissWriteDialog();
                this.writeDialog = new WriteParam2DeviceDialog(this, result.side, 29);
                this.writeDialog.show();
            } else {
                DeviceCommands.prepareWrite(result.side);
            }
            DeviceCommands.writeParams(result.side, result);
        }
    }

    private void releaseQcTask() {
        if (this.qcTask != null) {
            // Nulling the field makes the next loadQcTask build a new controller.
            this.qcTask.release();
            this.qcTask = null;
        }
    }

    private void onQcModeWritten() {
        this.writingQcMode = false;
        ToastUtil.log("写入QcMode参数完成了。。。");
        ToastUtil.show(R.string.handle_success);
        // Clearing the pending sides and starting the controller again reloads the fresh values
        // onto the screen.
        this.pendingSides.clear();
        dismissWriteDialog();
        loadQcTask();
    }

    private void loadAudiometryResults() {
        boolean connectedLeft = ConnectionState.isLeftConnected();
        boolean connectedRight = ConnectionState.isRightConnected();
        // Returns only when neither side is connected.
        if (!connectedLeft) {
            if (!connectedRight) {
                ToastUtil.show(R.string.disconnected);
                return;
            }
        }
        this.audiometryResults.clear();
        // Right comes first, as in pendingSides. A side with no stored factory result is skipped;
        // if both are missing, nothing is written and no dialog opens.
        if (connectedRight) {
            VOAudiometryFinalResult result = SettingPresenter.getFactoryResult(EarSide.Right);
            if (result != null) {
                this.audiometryResults.add(result);
            }
        }
        if (connectedLeft) {
            VOAudiometryFinalResult result = SettingPresenter.getFactoryResult(EarSide.Left);
            if (result != null) {
                this.audiometryResults.add(result);
            }
        }
        if (!this.audiometryResults.isEmpty()) {
            writeAudiometryResults();
        }
    }

    private void onRecoverWritten() {
        this.recovering = false;
        ToastUtil.log("写入恢复出厂参数完成了。。。");
        ToastUtil.show(R.string.handle_success);
        // The session is reset before the controller reloads, so the screen shows the restored
        // values.
        SessionManager.reset();
        this.audiometryResults.clear();
        dismissWriteDialog();
        loadQcTask();
    }
}
