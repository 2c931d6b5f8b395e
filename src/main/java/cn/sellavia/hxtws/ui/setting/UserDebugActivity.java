/*
 * Shows and edits debug settings of a connected hearing device, one ear at a time, chosen with the
 * left/right radio group. Choosing an ear sets currentEar and calls refreshViews, which copies
 * that ear's ProfileManager profile into the volume bar, firmware text, WDRC switch, the seven
 * algorithm labels and any open WDRC fragments. User edits go out through DeviceCommands;
 * parameter and WDRC writes show a loading dialog that event 247 dismisses, and volume writes post
 * event 245 so the bar is re-read. An ASC choice is held in ascLevel and ascPending until event
 * 234 for the same ear arrives after a battery read.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.AudioTestController;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.WindowManager;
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
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.ResUtil;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity
 * <p>
 * 用户调试 Activity
 */
public class UserDebugActivity extends BaseActivity {
    private RadioGroup earRadioGroup;
    private RadioButton leftEarRadio;
    private RadioButton rightEarRadio;
    private AppCompatSeekBar volumeSeekBar;
    private TextView volumeText;
    /**
     * Filled by bindAlgorithmView in call order, so the index passed to updateAlgorithmState
     * depends on the order of the bindAlgorithmView calls in initView.
     */
    private List<TextView> algorithmViews = new ArrayList<>();
    private ImageView wdrcEnableImage;
    private UserDebugWdrcHearingFragment hearingFragment;
    private UserDebugWdrcInflectionPointGainFragment inflectionGainFragment;
    private UserDebugWdrcInflectionPointLoudnessFragment inflectionLoudnessFragment;
    /**
     * Set to true by the first click that opens any WDRC fragment and not cleared in this class;
     * while true, refreshViews pushes the selected ear to whichever fragments are non-null.
     */
    private boolean fragmentsOpen;

    private ListPopupWindow algorithmPopup;
    private TextView firmwareVersionText;
    /**
     * ascLevel holds the menu position picked for ASC and ascPending marks it as waiting; both are
     * set in the popup and consumed by handleAscModify when event 234 arrives.
     */
    private int ascLevel;
    private boolean ascPending;

    /**
     * Null until EarSelectListener sets it; the seek bar skips its write while it is null.
     */
    public EarSide currentEar;
    private AudioTestController deviceConnection;
    /**
     * exitActivity refuses to leave while this is true.
     */
    private boolean initializing;

    /**
     * @param anchor  点击的item
     */
    private void showAlgorithmMenu(final TextView anchor, @ArrayRes int strRes) {
        final String[] items = ResUtil.getStringArray(strRes);
        dismissAlgorithmPopup();
        algorithmPopup = new ListPopupWindow(this);
        algorithmPopup.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, items));
        algorithmPopup.setAnchorView(anchor);
        algorithmPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        algorithmPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        algorithmPopup.setModal(true);
        algorithmPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each label maps to a fixed parameter number; ASC does not write here but stores
                // the choice and requests the battery level, and the write happens later in
                // handleAscModify.
                switch (anchor.getId()) {
                    case R.id.tvAFC:
                        writeParameter(773, position);
                        break;
                    case R.id.tvNR:
                        writeParameter(774, position);
                        break;
                    case R.id.tvWNR:
                        writeParameter(775, position);
                        break;
                    case R.id.tvASC:
                        ascLevel = position;
                        ascPending = true;
                        DeviceCommands.readBattery(currentEar);
                        break;
                    case R.id.tvBF:
                        writeParameter(777, position);
                        break;
                    case R.id.tvTone:
                        writeParameter(778, position);
                        break;
                    case R.id.tvScene:
                        writeParameter(779, position);
                        break;
                    default:
                        break;
                }

                // The label changes as soon as an item is picked, before any device reply; for
                // ASC, handleAscModify puts the stored state back if the battery check fails.
                anchor.setText(items[position]);
                algorithmPopup.dismiss();
            }
        });
        algorithmPopup.show();
    }

    @Override
    protected void initView() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);

        earRadioGroup = findView(R.id.rgDevice);
        leftEarRadio = findView(R.id.rbLeft);
        rightEarRadio = findView(R.id.rbRight);
        // Registered before setupEarSelection runs, so its check() call reaches EarSelectListener
        // and loads the first ear.
        earRadioGroup.setOnCheckedChangeListener(new EarSelectListener());
        firmwareVersionText = findView(R.id.tvFirmwareVersion);

        volumeText = findView(R.id.tvVolume);
        volumeSeekBar = findView(R.id.sbVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the flag from the latest progress change, so onStopTrackingTouch can tell a
            // user drag from a setProgress call made by refreshViews or updateVolumeProgress.
            boolean fromUser;

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..N is shown as progress minus 10, so progress 8 reads as -2 and
                // progress 10 as 0.
                volumeText.setText("音量:" + SessionManager.formatVolume(progress - 10));
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Only warns; the drag still moves the bar, and onStopTrackingTouch skips the
                // write when no ear is chosen.
                if (currentEar == null) {
                    ToastUtil.show("先点击-->选择左/右耳");
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The three checks skip the write when the last change was not from the user, when
                // ConnectionState reports busy, or when no ear is selected; the bar then keeps its
                // moved position without sending anything.
                if (!fromUser) {
                    return;
                }

                if (ConnectionState.isBusy()) {
                    return;
                }

                if (currentEar == null) {
                    return;
                }
                // This offset must stay the inverse of the +10 used in updateVolumeProgress and
                // refreshViews.
                int volume = seekBar.getProgress() - 10;
                DeviceCommands.setVolume(currentEar, volume);
                // Posting event 245 with this ear makes onEventBusMessage re-read the stored
                // profile volume into the bar for that same ear.
                EventBusPoster.post(new MdlEventBus(245, currentEar));
            }
        });

        wdrcEnableImage = findView(R.id.ivWDRCEnable);
        wdrcEnableImage.setOnClickListener(new WdrcEnableClickListener());

        // Binding order fixes the algorithmViews indexes: AFC 0, NR 1, WNR 2, ASC 3, BF 4, Tone 5,
        // Scene 6, which refreshViews and handleAscModify rely on.
        bindAlgorithmView(R.id.tvAFC);
        bindAlgorithmView(R.id.tvNR);
        bindAlgorithmView(R.id.tvWNR);
        bindAlgorithmView(R.id.tvASC);
        bindAlgorithmView(R.id.tvBF);
        bindAlgorithmView(R.id.tvTone);
        bindAlgorithmView(R.id.tvScene);

        setupEarSelection();
    }

    /**
     * If neither ear is connected, a toast is shown and finish() is called, and none of the
     * branches below match, so no ear gets selected. With both connected, left is checked by
     * default; with only one connected, the other radio button is hidden.
     */
    private void setupEarSelection() {
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            finish();
        }

        if (ConnectionState.isLeftConnected() && ConnectionState.isRightConnected()) {
            earRadioGroup.check(R.id.rbLeft);
        } else if (ConnectionState.isRightConnected()) {
            leftEarRadio.setVisibility(View.GONE);
            earRadioGroup.check(R.id.rbRight);
        } else if (ConnectionState.isLeftConnected()) {
            rightEarRadio.setVisibility(View.GONE);
            earRadioGroup.check(R.id.rbLeft);
        }
    }

    private void bindAlgorithmView(int id) {
        TextView view = findView(id);
        view.setOnClickListener(new AlgorithmClickListener());
        algorithmViews.add(view);
    }

    /**
     * Disables the view while checking the value against the array; a value outside 0..length-1 is
     * logged and toasted, and the view stays disabled with its old text. Example: a three-item
     * array with value 3 fails, while value 2 shows items[2] and enables the view again.
     */
    private void updateAlgorithmState(int index, int value, @ArrayRes int strRes) {
        TextView view = algorithmViews.get(index);
        view.setEnabled(false);
        String[] items = ResUtil.getStringArray(strRes);
        if (value < 0 || value >= items.length) {
            DeviceBusyChecker.logError(StringUtils.format("UserDebugActivity initStatusView TextView:%s 数值:%d", StringUtils.describe(view), value));
            ToastUtil.show(R.string.load_data_error);
            return;
        }

        view.setText(items[value]);
        view.setEnabled(true);
    }

    /**
     * A stored volume of -2 becomes progress 8; a missing profile only shows a toast and leaves
     * the bar unchanged.
     */
    private void updateVolumeProgress() {
        ProfileValue profile = ProfileManager.getInstance().getProfile(currentEar);
        if (profile == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }
        volumeSeekBar.setProgress(profile.volume + 10);
    }

    /**
     * The icon follows the view's selected flag, so callers set that flag first.
     */
    private void updateWdrcEnableIcon(ImageView imageView) {
        imageView.setImageResource(imageView.isSelected() ? R.drawable.ic_haptic_feedback_switch_on : R.drawable.ic_haptic_feedback_switch_off);
    }


    @SuppressLint("SetTextI18n")
    private void refreshViews() {
        // Returns before touching any view when the ear has no profile, so the previous ear's
        // values stay on screen.
        ProfileValue profile = ProfileManager.getInstance().getProfile(currentEar);
        if (profile == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }

        // Fragments are refreshed only after at least one has been opened; each is null-checked
        // because clicking its button again removes it and nulls the field.
        if (fragmentsOpen) {
            if (hearingFragment != null) {
                hearingFragment.loadEarData(currentEar);
            }

            if (inflectionGainFragment != null) {
                inflectionGainFragment.showConfig(currentEar);
            }

            if (inflectionLoudnessFragment != null) {
                inflectionLoudnessFragment.showConfig(currentEar);
            }
        }

        // A programmatic setProgress reports fromUser as false, so the listener only updates the
        // label and no volume is written.
        volumeSeekBar.setProgress(profile.volume + 10);

        //固件版本
        firmwareVersionText.setText(StringUtils.format("固件版本号:%s", profile.firmwareVersion));

        wdrcEnableImage.setSelected(profile.wdrcEnabled);
        updateWdrcEnableIcon(wdrcEnableImage);

        // Indexes follow the binding order in initView; a stored state outside its array leaves
        // that label disabled.
        updateAlgorithmState(0, profile.afcState, R.array.algorithm_state_afc);
        updateAlgorithmState(1, profile.nrState, R.array.algorithm_state_nr);
        updateAlgorithmState(2, profile.wnrState, R.array.algorithm_state_wnr);
        updateAlgorithmState(3, profile.ascState, R.array.algorithm_state_asc);
        updateAlgorithmState(4, profile.bfState, R.array.algorithm_state_bf);
        updateAlgorithmState(5, profile.toneState, R.array.algorithm_state_envir_switch_tone);
        updateAlgorithmState(6, profile.sceneState, R.array.algorithm_state_scene);
    }

    public void clickRefresh(View view) {
        refreshProfile();
    }

    /**
     * Each click toggles: an existing fragment is removed and its field nulled, otherwise a new
     * one for currentEar is added to its container. commitAllowingStateLoss lets the transaction
     * commit even after the activity state has been saved.
     */
    public void clickWdrcHearing(View view) {
        if (hearingFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(hearingFragment).commitAllowingStateLoss();
            hearingFragment = null;
            return;
        }

        fragmentsOpen = true;
        hearingFragment = UserDebugWdrcHearingFragment.newInstance(currentEar);
        getSupportFragmentManager().beginTransaction().add(R.id.flWDRCHearingContainer, hearingFragment).commitAllowingStateLoss();
    }

    /**
     * Same add/remove toggle as clickWdrcHearing, for the inflection-point gain fragment; opening
     * it also sets fragmentsOpen.
     */
    public void clickWdrcInflectionPointGain(View view) {
        if (inflectionGainFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(inflectionGainFragment).commitAllowingStateLoss();
            inflectionGainFragment = null;
            return;
        }

        fragmentsOpen = true;
        inflectionGainFragment = UserDebugWdrcInflectionPointGainFragment.newInstance(currentEar);
        getSupportFragmentManager().beginTransaction().add(R.id.flWDRCInflectionPointGainContainer, inflectionGainFragment).commitAllowingStateLoss();
    }

    /**
     * Same add/remove toggle as clickWdrcHearing, for the inflection-point loudness fragment.
     */
    public void clickWdrcInflectionPointLoudness(View view) {
        if (inflectionLoudnessFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(inflectionLoudnessFragment).commitAllowingStateLoss();
            inflectionLoudnessFragment = null;
            return;
        }

        fragmentsOpen = true;
        inflectionLoudnessFragment = UserDebugWdrcInflectionPointLoudnessFragment.newInstance(currentEar);
        getSupportFragmentManager().beginTransaction().add(R.id.flWDRCInflectionPointLoudnessContainer, inflectionLoudnessFragment).commitAllowingStateLoss();
    }

    /**
     * The controller is created once and reused. initializing takes the result of start()
     * and is cleared by either callback.
     */
    private void refreshProfile() {
        // The callbacks are bound once and later clicks only call start() again. onSuccess redraws
        // all views from the profile, while onFailure only clears the flag and leaves the views as
        // they were.
        if (null == deviceConnection) {
            deviceConnection = new AudioTestController(this, null, new AudioTestController.DeviceConnectionCallback() {
                @Override
                public void onSuccess() {
                    initializing = false;
                    refreshViews();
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

        initializing = deviceConnection.start();
    }

    @Override
    protected void exitActivity() {
        // Back navigation is refused with a toast until a callback clears initializing.
        if (initializing) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        super.exitActivity();
    }

    /**
     * Nulling the field makes the next refreshProfile build a new controller.
     */
    private void releaseConnection() {
        if (deviceConnection != null) {
            deviceConnection.release();
            deviceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open popup and releases the controller when the activity is destroyed.
        dismissAlgorithmPopup();
        releaseConnection();
    }

    private void dismissAlgorithmPopup() {
        if (algorithmPopup != null) {
            if (algorithmPopup.isShowing()) {
                algorithmPopup.dismiss();
            }
            algorithmPopup = null;
        }
    }

    // 忽略 200ms 内重复触发的选中事件
    private class EarSelectListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Each side keeps its own timestamp, starting at 0, so the first selection of each side
         * always passes. A repeat for the same side within 200 ms, for example left at 1000 ms and
         * again at 1150 ms (150 < 200), is dropped without changing currentEar or refreshing.
         */
        private long lastLeftClick;
        private long lastRightClick;

        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            switch (id) {
                case R.id.rbLeft:
                    if (System.currentTimeMillis() - lastLeftClick < 200) {
                        ToastUtil.log("左 解决触发两次");
                        return;
                    }
                    lastLeftClick = System.currentTimeMillis();
                    // currentEar changes before refreshViews, which then reads the profile for the
                    // new ear.
                    currentEar = EarSide.Left;
                    refreshViews();
                    break;
                case R.id.rbRight:
                    if (System.currentTimeMillis() - lastRightClick < 200) {
                        ToastUtil.log("右 解决触发两次");
                        return;
                    }
                    lastRightClick = System.currentTimeMillis();
                    currentEar = EarSide.Right;
                    refreshViews();
                    break;
                default:
                    break;
            }
        }
    }

    private void writeParameter(int parameter, int value) {
        // The loading dialog stays up until event 247 in onEventBusMessage dismisses it and shows
        // success.
        ToastUtil.showLoading(this, R.string.writing_2_device);
        DeviceCommands.setParameter(currentEar, parameter, value);
    }

    private void handleAscModify() {
        // Cleared first, so a later event 234 is ignored until the user picks an ASC level again,
        // even when the profile turns out to be missing.
        ascPending = false;
        ProfileValue profile = ProfileManager.getInstance().getProfile(currentEar);
        if (profile == null) {
            ToastUtil.log("handleModifyASC----profileValue == null");
            return;
        }

        // ASC is written only when the battery is strictly above ascMinBattery. Otherwise the ASC
        // view (index 3) is reset to the stored state.
        if (profile.battery > profile.ascMinBattery) {
            // Example: battery 30 with ascMinBattery 30 fails the strict check and resets the
            // label, while battery 31 writes ascLevel as parameter 776.
            writeParameter(776, ascLevel);
        } else {
            ToastUtil.show(R.string.can_not_modify_asc_because_battery);
            updateAlgorithmState(3, profile.ascState, R.array.algorithm_state_asc);
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.user_debug;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_debug;
    }

    private class AlgorithmClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            // The cast holds because this listener is attached only in bindAlgorithmView, which
            // binds TextViews.
            TextView textView = (TextView) v;
            switch (v.getId()) {
                case R.id.tvAFC:
                    showAlgorithmMenu(textView, R.array.algorithm_state_afc);
                    break;
                case R.id.tvNR:
                    showAlgorithmMenu(textView, R.array.algorithm_state_nr);
                    break;
                case R.id.tvWNR:
                    showAlgorithmMenu(textView, R.array.algorithm_state_wnr);
                    break;
                case R.id.tvASC:
                    showAlgorithmMenu(textView, R.array.algorithm_state_asc);
                    break;
                case R.id.tvBF:
                    showAlgorithmMenu(textView, R.array.algorithm_state_bf);
                    break;
                case R.id.tvTone:
                    showAlgorithmMenu(textView, R.array.algorithm_state_envir_switch_tone);
                    break;
                case R.id.tvScene:
                    showAlgorithmMenu(textView, R.array.algorithm_state_scene);
                    break;
                default:
                    break;
            }
        }
    }

    private class WdrcEnableClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            ImageView imageView = (ImageView) v;
            // The selected flag flips before the command is sent, so the switch shows the new
            // state at once, and that new flag is the value written.
            imageView.setSelected(!imageView.isSelected());
            updateWdrcEnableIcon(imageView);

            ToastUtil.showLoading(UserDebugActivity.this, R.string.writing_2_device);
            DeviceCommands.setWdrcEnabled(currentEar, imageView.isSelected());
        }
    }

    @Override
    public void onEventBusMessage(MdlEventBus event) {
        // super runs first so the base class handles every event before the switch.
        super.onEventBusMessage(event);
        switch (event.eventType) {
            case 245:
                // 只处理当前所选耳的音量变化
                if ((EarSide) event.data != currentEar) {
                    return;
                }
                updateVolumeProgress();
                break;
            case 247:
                ToastUtil.dismissLoading(this);
                ToastUtil.log("写入验配参数完成了。。。");
                ToastUtil.show(R.string.handle_success);
                break;
            case 234:
                // Event 234 acts only while an ASC choice is pending and only for the currently
                // selected ear; otherwise it is ignored.
                if (!ascPending) {
                    return;
                }

                if ((EarSide) event.data != currentEar) {
                    return;
                }

                handleAscModify();
                break;
            default:
                break;
        }
    }
}
