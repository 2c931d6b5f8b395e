/*
 * Lets an engineer view and edit one ear's hearing-aid profile: four WDRC channel tables typed as
 * hex, a WDRC on/off switch, and seven algorithm-state spinners. Checking a side in the radio
 * group sets `side` and fills the screen from the profile that ProfileManager holds for that side.
 * The refresh button starts an AudioTestController, and its success callback fills the screen
 * again. Edits go out through DeviceCommands, and the activity clears its loading toast when event
 * 247 arrives; a WriteParam2DeviceDialog opened for a channel-table write closes on that event
 * too. An ASC change first asks the device for its battery level and is sent only when event 234
 * arrives for the current side.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.ConnectionState;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;

import com.sandy.guoguo.babylib.ui.BaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerDebugActivity extends BaseActivity {
    /**
     * The ear that every read and write targets. Only SideCheckedListener sets it, so it stays
     * null until the first radio check fires.
     */
    public EarSide side;
    private RadioGroup rgDevice;
    private RadioButton rbLeft;
    private RadioButton rbRight;
    /**
     * True from the moment AudioTestController.start() returns true until one of its callbacks
     * runs; exitActivity refuses to leave while it is set.
     */
    private boolean initializing;
    /**
     * Set when the user picks an ASC item and cleared in handleModifyAsc; event 234 is ignored
     * while it is false.
     */
    private boolean ascValueFlag;

    private LinearLayout viewWDRCInit;
    private LinearLayout viewWDRCHearing;
    private LinearLayout viewWDRCInflectionPointLoudness;
    private LinearLayout viewWDRCInflectionPointGain;
    private ImageView ivWDRCEnable;
    /**
     * Spinner position of the ASC choice, held until the battery reply decides whether it is sent.
     */
    private int ascValue;
    /**
     * Index order is fixed by the adds in initView (0 AFC, 1 NR, 2 WNR, 3 ASC, 4 BF, 5 Tone, 6
     * Scene), and refreshProfileUi and handleModifyAsc address spinners by these indexes, so any
     * reordering must change both.
     */
    private List<Spinner> spnrList = new ArrayList<>();

    private AudioTestController audioTestCtrl;
    private WriteParam2DeviceDialog loadingDialog;
    /**
     * True only while a channel-table write started by sendChannelValues waits for event 247;
     * otherwise that event only clears the loading toast.
     */
    private boolean recLoadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_engineer_debug;
    }

    @Override
    protected int getTitleResId() {
        return R.string.engineer_debug;
    }

    private void showToolbarLeft() {
        View toolbar = findView(R.id.toolbarLeft);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the starting side. Checking a radio button fires SideCheckedListener, which sets
     * `side` and fills the screen. With both ears connected the left one is chosen; with one ear
     * connected the other button is hidden and that ear is checked.
     */
    private void updateConnectionState() {
        if(!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            finish();
        }

        if(ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            rgDevice.check(R.id.rbLeft);
        } else if (ConnectionState.isRightConnected()) {
            rbLeft.setVisibility(View.GONE);
            rgDevice.check(R.id.rbRight);
        } else if (ConnectionState.isLeftConnected()) {
            rbRight.setVisibility(View.GONE);
            rgDevice.check(R.id.rbLeft);
        }
    }

    @Override
    protected void exitActivity() {
        // Leaving while the controller is starting is refused with a toast, so a callback does not
        // arrive after the screen is gone.
        if(initializing) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        super.exitActivity();
    }

    @Override
    protected void initView() {
        showToolbarLeft();

        rgDevice = findView(R.id.rgDevice);
        rbLeft = findView(R.id.rbLeft);
        rbRight = findView(R.id.rbRight);
        // The listener is attached before updateConnectionState runs at the end of initView, so
        // the first check it makes fills the screen.
        rgDevice.setOnCheckedChangeListener(new SideCheckedListener());

        viewWDRCInit = (LinearLayout )findView(R.id.viewWDRCInit);
        // All four panels use the same child ids, so each listener is bound to its own panel and
        // resolves those ids inside it.
        viewWDRCInit.findViewById(R.id.tvSetAllChan).setOnClickListener(new ChannelClickListener(viewWDRCInit));
        viewWDRCInit.findViewById(R.id.tvSendChanValue).setOnClickListener(new ChannelClickListener(viewWDRCInit));

        viewWDRCHearing = findView(R.id.viewWDRCHearing);
        viewWDRCHearing.findViewById(R.id.tvSetAllChan).setOnClickListener(new ChannelClickListener(viewWDRCHearing));
        viewWDRCHearing.findViewById(R.id.tvSendChanValue).setOnClickListener(new ChannelClickListener(viewWDRCHearing));

        viewWDRCInflectionPointLoudness = (LinearLayout)findView(R.id.viewWDRCInflectionPointLoudness);
        viewWDRCInflectionPointLoudness.findViewById(R.id.tvSetAllChan).setOnClickListener(new ChannelClickListener(viewWDRCInflectionPointLoudness));
        viewWDRCInflectionPointLoudness.findViewById(R.id.tvSendChanValue).setOnClickListener(new ChannelClickListener(viewWDRCInflectionPointLoudness));

        viewWDRCInflectionPointGain = findView(R.id.viewWDRCInflectionPointGain);
        viewWDRCInflectionPointGain.findViewById(R.id.tvSetAllChan).setOnClickListener(new ChannelClickListener(viewWDRCInflectionPointGain));
        viewWDRCInflectionPointGain.findViewById(R.id.tvSendChanValue).setOnClickListener(new ChannelClickListener(viewWDRCInflectionPointGain));


        ivWDRCEnable = findView(R.id.ivWDRCEnable);
        ivWDRCEnable.setOnClickListener(new EnableClickListener());

        // The order of the adds below sets the spnrList indexes used elsewhere.
        Spinner afcSpinner = findView(R.id.spAFC);
        setupSpinner(afcSpinner, R.array.algorithm_state_afc);
        spnrList.add(afcSpinner);
        Spinner nrSpinner = findView(R.id.spNR);
        setupSpinner(nrSpinner, R.array.algorithm_state_nr);
        spnrList.add(nrSpinner);
        Spinner wnrSpinner = findView(R.id.spWNR);
        setupSpinner(wnrSpinner, R.array.algorithm_state_wnr);
        spnrList.add(wnrSpinner);
        Spinner ascSpinner = findView(R.id.spASC);
        setupSpinner(ascSpinner, R.array.algorithm_state_asc);
        spnrList.add(ascSpinner);
        Spinner bfSpinner = findView(R.id.spBF);
        setupSpinner(bfSpinner, R.array.algorithm_state_bf);
        spnrList.add(bfSpinner);
        Spinner toneSpinner = findView(R.id.spTone);
        setupSpinner(toneSpinner, R.array.algorithm_state_envir_switch_tone);
        spnrList.add(toneSpinner);
        Spinner sceneSpinner = findView(R.id.spScene);
        setupSpinner(sceneSpinner, R.array.algorithm_state_scene);
        spnrList.add(sceneSpinner);

        // Must run last, because the check it triggers calls refreshProfileUi, which needs the
        // panels, the switch and every spinner already set up.
        updateConnectionState();
    }

    /**
     * Refresh action: reads the device again through syncProfile, and the screen is filled when
     * the controller reports success.
     */
    public void clickRefresh(View view ) {
        syncProfile();
    }

    /**
     * The controller is built once and reused, and each call starts it again. If start() returns
     * false, initializing stays false, so the exit guard does not engage.
     */
    private void syncProfile() {
        if(audioTestCtrl == null) {
            audioTestCtrl = new AudioTestController(this,null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    initializing = false;
                    refreshProfileUi();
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
        initializing = audioTestCtrl.start();
    }

    private void refreshProfileUi() {
        // When no profile is cached for the side, a toast is shown and the screen keeps its
        // current values.
        ProfileValue pv = ProfileManager.getInstance().getProfile(side);
        if(pv == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }

        // Each table is shown as hex in the first eight boxes of its panel.
        fillChannelValues(viewWDRCInit, pv.wdrcInit);
        fillChannelValues(viewWDRCHearing, pv.wdrcHearing);
        fillChannelValues(viewWDRCInflectionPointLoudness, pv.wdrcInflectionPointLoudness);
        fillChannelValues(viewWDRCInflectionPointGain, pv.wdrcInflectionPointGain);

        ivWDRCEnable.setSelected(pv.wdrcEnabled);
        updateEnableSwitch(ivWDRCEnable);

        // These indexes follow the spnrList order built in initView.
        setSpinnerSelection(0, pv.afcState);
        setSpinnerSelection(1, pv.nrState);
        setSpinnerSelection(2, pv.wnrState);
        setSpinnerSelection(3, pv.ascState);
        setSpinnerSelection(4, pv.bfState);
        setSpinnerSelection(5, pv.toneState);
        setSpinnerSelection(6, pv.sceneState);
    }

    /**
     * Shows a stored value without writing it back. The old listener is removed before
     * setSelection, and the fresh listener's firstCallback flag absorbs the next selection
     * callback, so this programmatic change is not sent to the device.
     */
    private void setSpinnerSelection(int index, int value) {
        Spinner sp = spnrList.get(index);
        sp.setOnItemSelectedListener(null);
        sp.setSelection(value);
        SpinnerSelectedListener listener = new SpinnerSelectedListener(sp);
        sp.setOnItemSelectedListener(listener);
    }

    /**
     * Boxes are filled by position with valueAt(i), and the SparseArray keys are not used. With
     * keys 0..7, entry 0 goes to etChan1 and entry 7 to etChan8. Boxes past values.size() keep
     * their old text.
     */
    private void fillChannelValues(LinearLayout layout, SparseArray<byte[]> values) {
        List<EditText> edList = getChannelEditTexts(layout);
        int size = values.size();
        for(int i=0 ; i< size ; i++) {
            edList.get(i).setText(StringUtils.toHex(values.valueAt(i)));
        }
    }

    private void updateEnableSwitch(ImageView iv) {
        // The image alone shows the state; the selected flag is what holds it.
        iv.setImageResource((iv.isSelected() ? R.drawable.ic_haptic_feedback_switch_on : R.drawable.ic_haptic_feedback_switch_off));
    }

    @Override
    protected void onDestroy() {
        // Both the dialog and the controller are released here, so neither outlives the screen.
        super.onDestroy();
        dismissLoadingDialog();
        releaseAudioTestCtrl();
    }

    private void releaseAudioTestCtrl() {
        if(audioTestCtrl != null) {
            // The reference is cleared so that a later syncProfile builds a new controller.
            audioTestCtrl.release();
            audioTestCtrl = null;
        }
    }

    private void dismissLoadingDialog() {
        // The flag is cleared even when no dialog exists, so a late event 247 does nothing more
        // than clear the toast.
        recLoadingDialog = false;
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);
        // Only event types 247 and 234 are handled here; every other type goes to the base class
        // alone.
        switch (event.eventType) {
            case 247: {
                // The loading toast shown by spinner and switch writes is cleared on every 247.
                ToastUtil.dismissLoading(this);
                // Success is reported only when a channel-table write from this screen is pending.
                if (!recLoadingDialog) {
                    break;
                }
                dismissLoadingDialog();
                ToastUtil.log("写入验配参数完成了。。。");
                ToastUtil.show(R.string.handle_success);
            }
            break;
            case 234: {
                // The battery reply is acted on only while an ASC change is pending and only for
                // the current side; a reply for the other ear leaves the flag set.
                if(!ascValueFlag) {
                    break;
                }
                EarSide respSide = (EarSide)event.data;
                if(respSide == this.side) {
                    handleModifyAsc();
                }
            }
            break;
        }
    }

    private void handleModifyAsc() {
        // Cleared before anything else, so a repeated event 234 does not send the change twice.
        ascValueFlag = false;
        ProfileValue pv = ProfileManager.getInstance().getProfile(this.side);
        if(pv == null ){
            ToastUtil.log("handleModifyASC----profileValue == null");
            return;
        }
        // ASC may only be changed while the battery level is above the device's limit
        if(pv.battery > pv.ascMinBattery) {
            sendCommand(776, ascValue);
        } else {
            ToastUtil.show(R.string.can_not_modify_asc_because_battery);
            // The comparison is strict, so a battery level equal to ascMinBattery is refused. The
            // spinner is set back to the stored ascState through setSpinnerSelection, so that
            // reset is not sent as a new ASC request.
            setSpinnerSelection(3, pv.ascState);
        }
    }

    /**
     * Routes the set-all and send buttons of one panel to the panel it was built with.
     */
    private class ChannelClickListener extends ViewClickListener{
        private LinearLayout channelLayout;
        public ChannelClickListener(LinearLayout layout) {
            channelLayout = layout;
        }
        @Override
        public void onViewClick(View v) {
            switch(v.getId()) {
                case R.id.tvSendChanValue :
                    sendChannelValues(channelLayout);
                    break;
                case R.id.tvSetAllChan :
                    setAllChannels(channelLayout);
                    break;
            }
        }
    }

    @NonNull
    private List<EditText> getChannelEditTexts(ViewGroup group) {
        EditText chan1 = group.findViewById(R.id.etChan1);
        EditText chan2 = group.findViewById(R.id.etChan2);
        EditText chan3 = group.findViewById(R.id.etChan3);
        EditText chan4 = group.findViewById(R.id.etChan4);
        EditText chan5 = group.findViewById(R.id.etChan5);
        EditText chan6 = group.findViewById(R.id.etChan6);
        EditText chan7 = group.findViewById(R.id.etChan7);
        EditText chan8 = group.findViewById(R.id.etChan8);
        List<EditText> edList = new ArrayList<>();
        edList.add(chan1);
        edList.add(chan2);
        edList.add(chan3);
        edList.add(chan4);
        edList.add(chan5);
        edList.add(chan6);
        edList.add(chan7);
        edList.add(chan8);
        return edList;
    }

    /**
     * All eight boxes are checked for text before anything is sent. Each box is then parsed in the
     * format of its panel, and one command is sent per box with channel index i.
     */
    private void sendChannelValues(ViewGroup linearLayout) {
        List<EditText> edList = getChannelEditTexts(linearLayout);

        int channel = edList.size();
        String[] vals = new String[channel];
        for(int i=0 ; i< channel ; i++) {
            String val = StringUtils.getText(edList.get(i));
            // Spaces are removed, so "01 F4 0A" and "01F40A" give the same bytes.
            val = val.replace(" ", "").replace(" ","");
            if(TextUtils.isEmpty(val)) {
                ToastUtil.show(R.string.content_can_not_null);
                return;
            }
            vals[i] = val;
        }

        // Any earlier dialog is closed first, and the flag is set so that event 247 closes the new
        // one and reports success.
        dismissLoadingDialog();
        recLoadingDialog = true;
        loadingDialog = new WriteParam2DeviceDialog(this, side, channel);
        loadingDialog.show();

        // The panel id selects the byte format and the command; each panel checks a different byte
        // length.
        switch (linearLayout.getId()) {
            case R.id.viewWDRCInit:
                for (int i = 0; i < channel; i++) {
                    byte[] data = StringUtils.hexToBytes(vals[i]);
                    ToastUtil.log("val[i]:%s len:%d", vals[i], data.length);
                    // A length mismatch stops the loop and closes the dialog; commands already
                    // sent for earlier channels stay sent.
                    if (data.length != 3) {
                        ToastUtil.show("数据应该3个byte");
                        dismissLoadingDialog();
                        return;
                    }
                    // first two bytes form a big-endian 16-bit value
                    int time = (StringUtils.toUnsigned(data[0]) << 8) | StringUtils.toUnsigned(data[1]);
                    // Example: "01F40A" gives bytes 01 F4 0A, so time = (1 << 8) | 244 = 500, and
                    // the third value is 10.
                    DeviceCommands.setWdrcInit(side, i, time, StringUtils.toUnsigned(data[2]));
                }
                break;
            case R.id.viewWDRCHearing:
                for (int i = 0; i < channel; i++) {
                    byte[] data = StringUtils.hexToBytes(vals[i]);
                    // Exactly two bytes, each sent as unsigned: "3C14" gives 60 and 20.
                    if (data.length != 2) {
                        ToastUtil.show("数据应该2个byte");
                        dismissLoadingDialog();
                        return;
                    }
                    DeviceCommands.setWdrcHearing(side, i, StringUtils.toUnsigned(data[0]), StringUtils.toUnsigned(data[1]));
                }
                break;
            case R.id.viewWDRCInflectionPointLoudness:
                for (int i = 0; i < channel; i++) {
                    byte[] data = StringUtils.hexToBytes(vals[i]);
                    // first byte holds the number of following bytes
                    int dataLen = StringUtils.toUnsigned(data[0]);
                    // Example: "03102030" gives dataLen 3 and a length of 4, which passes. The
                    // count byte 3 and the payload 10 20 30 are sent.
                    if (data.length != (dataLen + 1)) {
                        ToastUtil.show("数据应该" + (dataLen + 1) + "个byte");
                        dismissLoadingDialog();
                        return;
                    }
                    DeviceCommands.setWdrcInflectionPointLoudness(side, i, StringUtils.toUnsigned(data[0]),
                            Arrays.copyOfRange(data, 1, data.length));
                }
                break;
            case R.id.viewWDRCInflectionPointGain:
                for (int i = 0; i < channel; i++) {
                    byte[] data = StringUtils.hexToBytes(vals[i]);
                    // Same layout as the loudness panel: a count byte followed by that many bytes.
                    int dataLen = StringUtils.toUnsigned(data[0]);
                    if (data.length != (dataLen + 1)) {
                        ToastUtil.show("数据应该" + (dataLen + 1) + "个byte");
                        dismissLoadingDialog();
                        return;
                    }
                    DeviceCommands.setWdrcInflectionPointGain(side, i, StringUtils.toUnsigned(data[0]),
                            Arrays.copyOfRange(data, 1, data.length));
                }
                break;
        }
    }

    /**
     * Copies the text of the set-all box, unchanged, into all eight boxes. Nothing is sent; the
     * user still presses send, and the text is only checked for its byte format at that point.
     */
    private void setAllChannels(ViewGroup linearLayout) {
        EditText et = linearLayout.findViewById(R.id.etAllChan);
        String val = StringUtils.getText(et);
        if(TextUtils.isEmpty(val)) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }

        List<EditText> edList = getChannelEditTexts(linearLayout);
        for(EditText ed : edList) {
            ed.setText(val);
        }

        StringUtils.hideKeyboard(this);
    }

    /**
     * The switch flips on screen before the write is sent, and event 247 clears the loading toast.
     * The switch is not flipped back if the write gets no reply.
     */
    private class EnableClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            ImageView iv = (ImageView) v;
            iv.setSelected(!iv.isSelected());
            updateEnableSwitch(iv);

            ToastUtil.showLoading(EngineerDebugActivity.this, R.string.writing_2_device);
            DeviceCommands.setWdrcEnabled(side,iv.isSelected());
        }
    }

    /**
     * Each spinner gets a fresh listener whose firstCallback flag absorbs the callback caused by
     * setting the adapter.
     */
    private void setupSpinner(Spinner sp, int arrStrId) {
        SpinnerSelectedListener ssl = new SpinnerSelectedListener(sp);
        List<CharSequence> strList = ResUtil.getTextList(arrStrId);
        ArrayAdapter<CharSequence> aaSP = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strList);
        aaSP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(aaSP);
        sp.setOnItemSelectedListener(ssl);
        ToastUtil.log("1---------------position: spinner:%X", sp.getId());
    }

    /**
     * The one-shot flag belongs to each instance, so replacing the listener in setSpinnerSelection
     * arms it again.
     */
    private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        private Spinner spinner;
        private boolean firstCallback = true;
        public SpinnerSelectedListener(Spinner spinner) {
            this.spinner = spinner;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // the first callback comes from attaching the listener, not from the user
            if (firstCallback) {
                firstCallback = false;
                return;
            }

            // A disabled spinner never sends a write.
            if (!spinner.isEnabled()) {
                return;
            }

            ToastUtil.log("2---------------position:%d spinner:%X containerId.isEnabled():%s",
                    position, spinner.getId(), spinner.isEnabled());
            // The spinner id selects the parameter type, and the item position is sent as the
            // value, so the item order in each string array must match the values the device
            // expects.
            switch (spinner.getId()) {
                case R.id.spAFC:
                    sendCommand(773, position);
                    break;
                case R.id.spNR:
                    sendCommand(774, position);
                    break;
                case R.id.spWNR:
                    sendCommand(775, position);
                    break;
                // ASC is not sent here. The choice is stored and the battery level is read;
                // handleModifyAsc finishes the change when event 234 arrives.
                case R.id.spASC:
                    ascValue = position;
                    ascValueFlag = true;
                    DeviceCommands.readBattery(side);
                    break;
                case R.id.spBF:
                    sendCommand(777, position);
                    break;
                case R.id.spTone:
                    sendCommand(778, position);
                    break;
                case R.id.spScene:
                    sendCommand(779, position);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            ToastUtil.log("---------------onNothingSelected");
        }
    }

    /**
     * Shows a loading toast that event 247 clears, then writes one parameter to the current side.
     */
    private void sendCommand(int type, int val) {
        ToastUtil.showLoading(this, R.string.writing_2_device);
        DeviceCommands.setParameter(side, type, val);
    }

    /**
     * Switches the side and fills the screen from the profile already cached for it, without
     * reading the device.
     */
    private class SideCheckedListener implements RadioGroup.OnCheckedChangeListener {
        long rightTimes;
        long leftTimes;
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // check events repeated within 200 ms are ignored
            switch (checkedId) {
                case R.id.rbLeft : {
                    // Example: a left check at t=1000 followed by another at t=1150 is ignored,
                    // but one at t=1250 is handled. The left and right times are kept apart, so
                    // switching straight to the other side is never blocked.
                    if(System.currentTimeMillis() - leftTimes < 200) {
                        ToastUtil.log("左 解决触发两次");
                        return;
                    }
                    leftTimes = System.currentTimeMillis();
                    side = EarSide.Left;
                    refreshProfileUi();
                }
                break;
                case R.id.rbRight : {
                    if(System.currentTimeMillis() - rightTimes < 200) {
                        ToastUtil.log("右 解决触发两次");
                        return;
                    }
                    rightTimes = System.currentTimeMillis();
                    side = EarSide.Right;
                    refreshProfileUi();
                }
                break;
            }
        }
    }
}
