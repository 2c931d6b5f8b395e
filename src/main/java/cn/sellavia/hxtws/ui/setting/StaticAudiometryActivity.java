/*
 * Runs a manual hearing test for one ear. For each of five frequencies the user sets a threshold
 * level and an uncomfortable level with seek bars, plays test tones at those levels, and writes
 * the result to the device. Seek bar progress becomes decibels in 5 dB steps, offset by 25 for
 * thresholds and by 50 for uncomfortable levels; the labels, sendTone and buildLevels all use this
 * formula. On start the app-state context is set, device initialisation begins and threshold
 * levels go to the presenter, whose reply fills the guide text. A confirmed parameter write,
 * reported through the event bus, unlocks the adjustment screens and changes how exit completes.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.AppState;
import hearing.device.sdk.util.Calibrator;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.AudioTestController;

import android.content.Intent;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MyContext;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.ui.adjustment.AdjustmentTimbreActivity;
import cn.sellavia.hxtws.ui.adjustment.AdjustmentToneActivity;
import cn.sellavia.hxtws.ui.setting.mvp.presenter.AudiometryPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.view.AudiometryView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

/**
 * 静态测听
 */

public class StaticAudiometryActivity extends MVPBaseActivity<AudiometryPresenter>
        implements AudiometryView {
    /**
     * Frequencies in Hz. The array index is the tone index given to ToneClickListener and the
     * column index in buildLevels, and each value is the key into both seek-bar maps.
     */
    private static final int[] FREQUENCIES = {500, 1000, 2000, 4000, 6000};

    /**
     * Ear under test, read from the launching intent; it is passed to every device command, every
     * presenter call and both adjustment screens.
     */
    private EarSide handlePosition;
    private RadioGroup rubberGroup;
    private AppCompatSeekBar durationSeekBar;
    private TextView toneDurationText;
    /**
     * Threshold seek bars keyed by frequency in Hz, not by index; progress p stands for p*5+25 dB.
     */
    private SparseArray<AppCompatSeekBar> hearingSeekBars = new SparseArray<>();
    /**
     * Uncomfortable-level seek bars keyed the same way; progress p stands for p*5+50 dB.
     */
    private SparseArray<AppCompatSeekBar> uncomfortableSeekBars = new SparseArray<>();
    private TextView hearing500Text;
    private TextView hearing1KText;
    private TextView hearing2KText;
    private TextView hearing4KText;
    private TextView hearing6KText;

    private TextView uncomfortable500Text;
    private TextView uncomfortable1KText;
    private TextView uncomfortable2KText;
    private TextView uncomfortable4KText;
    private TextView uncomfortable6KText;

    /**
     * Set only when the device reports a finished parameter write. It gates the adjustment screens
     * and decides which exit path the Calibrator confirm takes.
     */
    private boolean isParamWritten;
    private Calibrator audiometryRunner;
    /**
     * Blocks repeated exit requests while the Calibrator is running; onCancel clears it.
     */
    private boolean isExiting;
    private TextView guideText;
    /**
     * True from a successful startInit until the init callback or the init-finished event arrives;
     * exit is refused while it is set.
     */
    private boolean isInitializing;
    private AudioTestController initRunner;
    /**
     * Lets the write-complete event be ignored unless clickWriteParam started the write.
     */
    private boolean isWritingParam;// 是否正在写配置的参数
    private WriteParam2DeviceDialog writeParamDialog;// 写配置到设备的对话框
    private VOAudiometryFinalResult result;// 写入设备的测听结果

    @Override
    protected int getLayoutId() {
        return R.layout.activity_static_audiometry;
    }

    @Override
    protected int getTitleId() {
        return R.string.static_audiometry;
    }

    @Override
    protected void initView() {
        showToolbarLeft();
        Intent intent = getIntent();
        // The extra must hold an EarSide; openAdjustment forwards it under the same key.
        handlePosition = intent.getParcelableExtra("_HANDLE_POSITION");
        rubberGroup = findView(R.id.rgRubber);

        durationSeekBar = findView(R.id.sbDuration);
        durationSeekBar.setOnSeekBarChangeListener(durationListener);
        toneDurationText = findView(R.id.tvToneDuration);
        // Both included layouts contain views with identical ids, so each view is looked up inside
        // its own container, and each ToneClickListener records which container it belongs to.
        LinearLayout illHearing = findView(R.id.illHearing);
        illHearing.findViewById(R.id.tvTone500).setOnClickListener(new ToneClickListener(0, R.id.illHearing));
        illHearing.findViewById(R.id.tvTone1K).setOnClickListener(new ToneClickListener(1, R.id.illHearing));
        illHearing.findViewById(R.id.tvTone2K).setOnClickListener(new ToneClickListener(2, R.id.illHearing));
        illHearing.findViewById(R.id.tvTone4K).setOnClickListener(new ToneClickListener(3, R.id.illHearing));
        illHearing.findViewById(R.id.tvTone6K).setOnClickListener(new ToneClickListener(4, R.id.illHearing));

        AppCompatSeekBar sb500DB = illHearing.findViewById(R.id.sb500DB);
        // Defaults are written as (dB-25)/5: 60 dB gives progress 7, and so on up to 80 dB, which
        // gives progress 11.
        sb500DB.setProgress((60 - 25) / 5);
        AppCompatSeekBar sb1KDB = illHearing.findViewById(R.id.sb1KDB);
        sb1KDB.setProgress((65 - 25) / 5);
        AppCompatSeekBar sb2KDB = illHearing.findViewById(R.id.sb2KDB);
        sb2KDB.setProgress((70 - 25) / 5);
        AppCompatSeekBar sb4KDB = illHearing.findViewById(R.id.sb4KDB);
        sb4KDB.setProgress((75 - 25) / 5);
        AppCompatSeekBar sb6KDB = illHearing.findViewById(R.id.sb6KDB);
        sb6KDB.setProgress((80 - 25) / 5);

        sb500DB.setOnSeekBarChangeListener(levelListener);
        sb1KDB.setOnSeekBarChangeListener(levelListener);
        sb2KDB.setOnSeekBarChangeListener(levelListener);
        sb4KDB.setOnSeekBarChangeListener(levelListener);
        sb6KDB.setOnSeekBarChangeListener(levelListener);
        // Keys are the Hz values, so sendTone and buildLevels turn an index into a frequency
        // before the lookup.
        hearingSeekBars.put(FREQUENCIES[0], sb500DB);
        hearingSeekBars.put(FREQUENCIES[1], sb1KDB);
        hearingSeekBars.put(FREQUENCIES[2], sb2KDB);
        hearingSeekBars.put(FREQUENCIES[3], sb4KDB);
        hearingSeekBars.put(FREQUENCIES[4], sb6KDB);

        hearing500Text = illHearing.findViewById(R.id.tv500DB);
        // The initial text uses the same progress*5+25 formula as updateLevelLabel, so the label
        // matches the bar from the start.
        hearing500Text.setText(StringUtils.format("500HZ:【%ddB】", sb500DB.getProgress() * 5 + 25));

        hearing1KText = illHearing.findViewById(R.id.tv1KDB);
        hearing1KText.setText(StringUtils.format("1KHZ:【%ddB】", sb1KDB.getProgress() * 5 + 25));

        hearing2KText = illHearing.findViewById(R.id.tv2KDB);
        hearing2KText.setText(StringUtils.format("2KHZ:【%ddB】", sb2KDB.getProgress() * 5 + 25));

        hearing4KText = illHearing.findViewById(R.id.tv4KDB);
        hearing4KText.setText(StringUtils.format("4KHZ:【%ddB】", sb4KDB.getProgress() * 5 + 25));

        hearing6KText = illHearing.findViewById(R.id.tv6KDB);
        hearing6KText.setText(StringUtils.format("6KHZ:【%ddB】", sb6KDB.getProgress() * 5 + 25));

        LinearLayout illUncomfortable = findView(R.id.illUncomfortable);
        illUncomfortable.findViewById(R.id.tvTone500).setOnClickListener(new ToneClickListener(0, R.id.illUncomfortable));
        illUncomfortable.findViewById(R.id.tvTone1K).setOnClickListener(new ToneClickListener(1, R.id.illUncomfortable));
        illUncomfortable.findViewById(R.id.tvTone2K).setOnClickListener(new ToneClickListener(2, R.id.illUncomfortable));
        illUncomfortable.findViewById(R.id.tvTone4K).setOnClickListener(new ToneClickListener(3, R.id.illUncomfortable));
        illUncomfortable.findViewById(R.id.tvTone6K).setOnClickListener(new ToneClickListener(4, R.id.illUncomfortable));

        AppCompatSeekBar sbUcl500DB = illUncomfortable.findViewById(R.id.sb500DB);
        // Uncomfortable progress is (dB-50)/5, so 110 dB is progress 12; a max of (120-50)/5 = 14
        // limits the range to 50..120 dB.
        sbUcl500DB.setProgress((110 - 50) / 5);
        sbUcl500DB.setMax((120 - 50) / 5);
        AppCompatSeekBar sbUcl1KDB = illUncomfortable.findViewById(R.id.sb1KDB);
        sbUcl1KDB.setProgress((110 - 50) / 5);
        sbUcl1KDB.setMax((120 - 50) / 5);
        AppCompatSeekBar sbUcl2KDB = illUncomfortable.findViewById(R.id.sb2KDB);
        sbUcl2KDB.setProgress((110 - 50) / 5);
        sbUcl2KDB.setMax((120 - 50) / 5);

        AppCompatSeekBar sbUcl4KDB = illUncomfortable.findViewById(R.id.sb4KDB);
        // 4 kHz and 6 kHz start lower, at 95 dB, which is progress 9.
        sbUcl4KDB.setProgress((95 - 50) / 5);
        sbUcl4KDB.setMax((120 - 50) / 5);
        AppCompatSeekBar sbUcl6KDB = illUncomfortable.findViewById(R.id.sb6KDB);
        sbUcl6KDB.setProgress((95 - 50) / 5);
        sbUcl6KDB.setMax((120 - 50) / 5);

        sbUcl500DB.setOnSeekBarChangeListener(levelListener);
        sbUcl1KDB.setOnSeekBarChangeListener(levelListener);
        sbUcl2KDB.setOnSeekBarChangeListener(levelListener);
        sbUcl4KDB.setOnSeekBarChangeListener(levelListener);
        sbUcl6KDB.setOnSeekBarChangeListener(levelListener);
        uncomfortableSeekBars.put(FREQUENCIES[0], sbUcl500DB);
        uncomfortableSeekBars.put(FREQUENCIES[1], sbUcl1KDB);
        uncomfortableSeekBars.put(FREQUENCIES[2], sbUcl2KDB);
        uncomfortableSeekBars.put(FREQUENCIES[3], sbUcl4KDB);
        uncomfortableSeekBars.put(FREQUENCIES[4], sbUcl6KDB);

        uncomfortable500Text = illUncomfortable.findViewById(R.id.tv500DB);
        // These start values are typed in rather than read from the bars, so they must be kept in
        // step with the progress set above.
        uncomfortable500Text.setText(StringUtils.format("500HZ:【%ddB】", 110));

        uncomfortable1KText = illUncomfortable.findViewById(R.id.tv1KDB);
        uncomfortable1KText.setText(StringUtils.format("1KHZ:【%ddB】", 110));

        uncomfortable2KText = illUncomfortable.findViewById(R.id.tv2KDB);
        uncomfortable2KText.setText(StringUtils.format("2KHZ:【%ddB】", 110));

        uncomfortable4KText = illUncomfortable.findViewById(R.id.tv4KDB);
        uncomfortable4KText.setText(StringUtils.format("4KHZ:【%ddB】", 95));

        uncomfortable6KText = illUncomfortable.findViewById(R.id.tv6KDB);
        uncomfortable6KText.setText(StringUtils.format("6KHZ:【%ddB】", 95));

        guideText = findView(R.id.tvG35G95);

        // Runs only after the threshold map is filled, because the presenter receives the map
        // itself.
        pushHearingLevels();
        // The context set here is set back to null on both exit paths that go through the
        // Calibrator.
        AppState.getInstance().setContext(new MyContext());
        startInit();
    }

    /**
     * 显示单项功能测试窗口
     *
     * @param runType 类型
     */
    private void openAdjustment(Class<?> runType) {
        // The busy check comes first, then the written-parameters check; either one stops the
        // screen from opening, with a toast.
        if (DeviceBusyChecker.isBusy(this)) {
            ToastUtil.show(R.string.device_busy_can_not_audiometry);
            return;
        }
        if (isParamWritten == false) {
            ToastUtil.show(R.string.adjust_need_after_write_audiogram);
            return;
        }
        // Column f of each row belongs to FREQUENCIES[f]. Row 0 goes out as the threshold array
        // and row 1 as the uncomfortable array.
        float[][] levels = buildLevels();
        //进入听调功能
        Intent intent = new Intent(this, runType);
        intent.putExtra("_HANDLE_POSITION", (Parcelable) handlePosition);
        intent.putExtra("EXTRA_HEARING_ARRAY", levels[0]);
        intent.putExtra("EXTRA_UNCOMFORTABLE_ARRAY", levels[1]);
        startActivity(intent);
    }

    private void pushHearingLevels() {
        // Only the threshold map is sent, even when an uncomfortable-level bar changed.
        presenter.uploadHearingLevels(hearingSeekBars, handlePosition);
    }

    private SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label is refreshed on every step, including programmatic setProgress calls.
            lastFromUser = fromUser;
            updateLevelLabel(seekBar, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        private boolean lastFromUser;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The presenter is notified only here, so one drag gives one upload instead of one per
            // step.
            updateLevelLabel(seekBar, lastFromUser);
            pushHearingLevels();
        }
    };

    /**
     * 根据进度刷新对应频点的分贝文字
     *
     * @param seekBar 调节器
     */
    private void updateLevelLabel(SeekBar seekBar, boolean fromUser) {
        // The bar's grandparent is taken to be the included container. Its id tells thresholds
        // from uncomfortable levels, since bar ids repeat in both. Example: sb2KDB at progress 9
        // under illUncomfortable shows 95 dB.
        ViewGroup parentView = (ViewGroup) seekBar.getParent().getParent();
        if (parentView.getId() == R.id.illHearing) {
            int lv = seekBar.getProgress() * 5 + 25;
            switch (seekBar.getId()) {
                case R.id.sb500DB:
                    hearing500Text.setText(StringUtils.format("500HZ:【%ddB】", lv));
                    break;
                case R.id.sb1KDB:
                    hearing1KText.setText(StringUtils.format("1KHZ:【%ddB】", lv));
                    break;
                case R.id.sb2KDB:
                    hearing2KText.setText(StringUtils.format("2KHZ:【%ddB】", lv));
                    break;
                case R.id.sb4KDB:
                    hearing4KText.setText(StringUtils.format("4KHZ:【%ddB】", lv));
                    break;
                case R.id.sb6KDB:
                    hearing6KText.setText(StringUtils.format("6KHZ:【%ddB】", lv));
                    break;
            }
        } else if (parentView.getId() == R.id.illUncomfortable) {
            int lv = seekBar.getProgress() * 5 + 50;
            switch (seekBar.getId()) {
                case R.id.sb500DB:
                    uncomfortable500Text.setText(StringUtils.format("500HZ:【%ddB】", lv));
                    break;
                case R.id.sb1KDB:
                    uncomfortable1KText.setText(StringUtils.format("1KHZ:【%ddB】", lv));
                    break;
                case R.id.sb2KDB:
                    uncomfortable2KText.setText(StringUtils.format("2KHZ:【%ddB】", lv));
                    break;
                case R.id.sb4KDB:
                    uncomfortable4KText.setText(StringUtils.format("4KHZ:【%ddB】", lv));
                    break;
                case R.id.sb6KDB:
                    uncomfortable6KText.setText(StringUtils.format("6KHZ:【%ddB】", lv));
                    break;
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener durationListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is zero-based, so progress 0 shows a 1 second tone; sendTone adds the same
            // +1.
            toneDurationText.setText(StringUtils.format("时长：%d", progress + 1));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Binds one tone button to its frequency index and its container, so a single class serves all
     * ten buttons.
     */
    private class ToneClickListener extends ViewClickListener {
        private int toneIndex;
        private int layoutId;

        public ToneClickListener(int toneIndex, int layoutId) {
            this.toneIndex = toneIndex;
            this.layoutId = layoutId;
        }

        @Override
        public void onViewClick(View v) {
            sendTone(toneIndex, layoutId);
        }
    }

    /**
     * 发送音调
     *
     * @param frequencyIndex 频率标签
     * @param typeID         类型
     */
    private void sendTone(int frequencyIndex, int typeID) {
        // Example: index 3 in the threshold container with progress 10 plays 4000 Hz at 75 dB. If
        // typeID matches neither container, the level stays at 0 dB.
        int frequency = FREQUENCIES[frequencyIndex];
        int levelDB = 0;
        if (typeID == R.id.illHearing) {
            levelDB = hearingSeekBars.get(frequency).getProgress() * 5 + 25;
        } else if (typeID == R.id.illUncomfortable) {
            levelDB = uncomfortableSeekBars.get(frequency).getProgress() * 5 + 50;
        }
        // The device command receives the duration in seconds, in the range shown by the duration
        // label.
        int duringS = durationSeekBar.getProgress() + 1;
        // The masker flag is true only when rbTulips is the checked button.
        boolean isMaskerTone = rubberGroup.getCheckedRadioButtonId() == R.id.rbTulips;
        DeviceCommands.playTone(handlePosition, frequency, levelDB, duringS, isMaskerTone);
    }

    public void clickWriteParam(View v) {
        // The flag and the result must be set before writeParams, because the completion event
        // checks the flag and uploads this result.
        isWritingParam = true;
        result = new VOAudiometryFinalResult();
        float[][] levels = buildLevels();
        // Only the tested ear's maps are filled; if handlePosition is neither side, the result is
        // written with no levels. The levels are whole numbers, so Math.round only converts them
        // back to int.
        if (handlePosition == EarSide.Left) {
            for (int f = 0; f < FREQUENCIES.length; f++) {
                int frequency = FREQUENCIES[f];
                int hearing = Math.round(levels[0][f]);
                int uncomfortable = Math.round(levels[1][f]);
                result.leftHearingDB.put(frequency, hearing);
                result.leftUncomfortableDB.put(frequency, uncomfortable);
            }
        } else if (handlePosition == EarSide.Right) {
            for (int f = 0; f < FREQUENCIES.length; f++) {
                int frequency = FREQUENCIES[f];
                int hearing = Math.round(levels[0][f]);
                int uncomfortable = Math.round(levels[1][f]);
                result.rightHearingDB.put(frequency, hearing);
                result.rightUncomfortableDB.put(frequency, uncomfortable);
            }
        }

        // Any earlier dialog is dismissed first, so exactly one dialog is tracked and the event
        // handler closes the right one.
        dismissWriteDialog();
        writeParamDialog = new WriteParam2DeviceDialog(this, handlePosition, 17);
        writeParamDialog.show();

        DeviceCommands.writeParams(handlePosition, result);
    }

    @Override
    public void onHearingLevelsResult(MdlBaseHttpResp<String> data) {
        // The guide text is updated only for code 0; any other code leaves it as it was.
        if (data.Code == 0) {
            guideText.setText(data.Data);
        }
    }

    @Override
    public void onInitResult(MdlBaseHttpResp data) {
        int code = data.Code;
    }

    @Override
    public void onExitResult(MdlBaseHttpResp data) {
        // The screen only closes here once parameters have been written; the app-state context is cleared
        // first, matching the other exit path.
        if (isParamWritten) {
            AppState.getInstance().context = null;
            super.exitActivity();
        }
    }

    protected void showToolbarLeft() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected AudiometryPresenter createPresenter() {
        return new AudiometryPresenter(this);
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }

    @Override
    protected void exitActivity() {
        // A disconnected ear skips the Calibrator and closes at once, without clearing the
        // app-state context.
        if (ConnectionState.isConnected(handlePosition) == false) {
            finish();
            return;
        }
        // Order of the guards: initialising is refused before the already-exiting check, so
        // neither starts a Calibrator.
        if (isInitializing) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        if (isExiting) {
            ToastUtil.show(R.string.please_not_do_other);
            ToastUtil.log("等会吧，已经在销毁了...");
            return;
        }
        // Set before the Calibrator starts, so a second back press while it runs is refused.
        isExiting = true;
        startAudiometry();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runners and the dialog are released here so their callbacks and windows do not outlive
        // the screen.
        releaseAudiometryRunner();
        dismissWriteDialog();
        releaseInitRunner();
    }

    private void dismissWriteDialog() {
        if (writeParamDialog != null) {
            if (writeParamDialog.isShowing()) {
                writeParamDialog.dismiss();
            }
            writeParamDialog = null;
        }
    }

    private void releaseAudiometryRunner() {
        if (audiometryRunner != null) {
            audiometryRunner.release();
            audiometryRunner = null;
        }
    }

    private void startAudiometry() {
        // On confirm without a written result, the screen clears the context and exits at once.
        // With a written result, the presenter is told first and onExitResult finishes the exit.
        audiometryRunner = new Calibrator(this, handlePosition, new Calibrator.CalibratorListener() {
            @Override
            public void onConfirm() {
                if (isParamWritten == false) {
                    AppState.getInstance().context = null;
                    // Calls the base exitActivity directly, because this class's override would
                    // start another Calibrator.
                    StaticAudiometryActivity.super.exitActivity();
                } else {
                    presenter.notifyExit(handlePosition);
                }
            }

            @Override
            public void onCancel() {
                isExiting = false;
            }
        });
        audiometryRunner.start();
    }

    @Override
    public void onEventBusMessage(MdlEventBus bus) {
        super.onEventBusMessage(bus);
        int type = bus.eventType;
        switch (type) {
            case 249:
                // 设备工作状态
                int status = (int) bus.data;
                // Only statuses 2 and 3 close the screen; any other value is ignored.
                if (status == 2 || status == 3) {
                    ToastUtil.log("设备忙了，不能测听了");
                    ToastUtil.show(R.string.device_busy_can_not_audiometry);
                    finish();
                }
                break;
            case 247:
                // "写入参数"完成
                if (isWritingParam) {
                    isWritingParam = false;
                    dismissWriteDialog();
                    ToastUtil.log("写入验配参数完成了。。。");
                    ToastUtil.show(R.string.handle_success);
                    isParamWritten = true;
                    // Uploads the same object that was written to the device.
                    presenter.uploadResult(result, handlePosition);
                }
                break;
            case 226:
                // 初始化结束
                isInitializing = false;
                break;
        }
    }

    // 由滑块计算各频点的听阈和不适阈
    private float[][] buildLevels() {
        // The length comes from the map size, which is 5, and both maps must hold every frequency.
        // With the defaults, row 0 is [60,65,70,75,80] and row 1 is [110,110,110,95,95]. A fresh
        // array is built on each call.
        int len = hearingSeekBars.size();
        float[] hearings = new float[len];
        float[] uncomforts = new float[len];
        for (int f = 0; f < len; f++) {
            int frequency = FREQUENCIES[f];
            int hearing = hearingSeekBars.get(frequency).getProgress() * 5 + 25;
            int uncomfortable = uncomfortableSeekBars.get(frequency).getProgress() * 5 + 50;
            hearings[f] = hearing;
            uncomforts[f] = uncomfortable;
        }
        float[][] levels = new float[2][len];
        System.arraycopy(hearings, 0, levels[0], 0, len);
        System.arraycopy(uncomforts, 0, levels[1], 0, len);
        return levels;
    }

    private void startInit() {
        // The controller is created once and reused on later calls; only start runs again.
        if (initRunner == null) {
            initRunner = new AudioTestController(this, handlePosition, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    ToastUtil.dismissLoading(StaticAudiometryActivity.this);
                    // Success hides the loading view and tells the presenter; failure only clears
                    // the flag.
                    isInitializing = false;
                    presenter.notifyInitialized(handlePosition);
                }

                @Override
                public void onFailure() {
                    isInitializing = false;
                }

                @Override
                public void onSideChanged(EarSide earSide) {
                }
            });

        }
        // The flag takes start's return value, so when start reports false the exit guard stays
        // off.
        isInitializing = initRunner.start();
    }

    private void releaseInitRunner() {
        // Nulling the field makes a later startInit build a new controller.
        if (initRunner != null) {
            initRunner.release();
            initRunner = null;
        }
    }

    /**
     * Both adjustment buttons share the busy and written-parameters checks in openAdjustment.
     */
    public void clickAdjustmentTimbre(View v) {
        openAdjustment(AdjustmentTimbreActivity.class);
    }

    public void clickAdjustmentTone(View v) {
        openAdjustment(AdjustmentToneActivity.class);
    }
}
