/*
 * Shows and controls one ear's hearing device: the side comes from the fragment arguments, and the
 * page shows that ear's volume level, mute state and battery from its ProfileManager profile.
 * Event-bus messages whose data matches this side drive refreshes (234 battery, 245 volume) and
 * presenter calls (255 bind, 246 parameter written), and messages for the other ear are dropped.
 * The volume buttons and the mute toggle change the volume field and push it with
 * DeviceCommands.setVolume. When the view is built, any profile value still at -5, or an empty
 * address, is requested from the device. Bond results from the presenter are recorded in
 * Preferences.
 */
package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.Preferences;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.tab.mvp.presenter.DeviceConnectedPresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.DeviceConnectedView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseFragment;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.Set;

public class DeviceConnectedFragment extends MVPBaseFragment<DeviceConnectedPresenter> implements DeviceConnectedView {

    private TextView volumeText;
    private TextView muteText;
    private TextView batteryText;
    private EarSide side;
    /**
     * Current level, kept within -10..10 by the click handler; it starts at 0 and is loaded from
     * the profile only when a 245 event runs refreshVolumeUI.
     */
    private int volume;
    private int savedVolume;//记录静音钱的数据

    /**
     * For the system's restore: side then comes from the arguments create(EarSide) keeps.
     */
    public DeviceConnectedFragment() {
    }

    /**
     * The side set here is replaced in initView by the copy kept in the arguments, so both
     * construction paths end up with the same value.
     */
    private DeviceConnectedFragment(EarSide side) {
        this.side = side;
    }

    public static DeviceConnectedFragment create(EarSide side) {
        DeviceConnectedFragment fragment = new DeviceConnectedFragment(side);
        // Kept in the arguments too, so a fragment the system recreates gets its side back.
        Bundle args = new Bundle();
        args.putParcelable("side", side);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected DeviceConnectedPresenter createPresenter() {
        return new DeviceConnectedPresenter(this);
    }

    @Override
    public void onHttpResult(MdlBaseHttpResp baseResp) {
        // Only a zero Code reaches the presenter; any other response is ignored here.
        if (baseResp.Code == 0) {
            presenter.handleHttpSuccess();
        }
    }

    @Override
    protected int getToolbarId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_connected;
    }

    @Override
    protected void initView(View root) {
        // Overwrites the field each time the view is built; event filtering and every device call
        // depend on this having run first.
        side = getArguments().getParcelable("side");
        TextView nameText = findView(R.id.tvVolumeLabel);
        volumeText = findView(R.id.tvVolume);
        muteText = findView(R.id.tvMute);
        muteText.setOnClickListener(new ClickListener());
        batteryText = findView(R.id.tvBattery);
        if (side == EarSide.Left) {
            nameText.setText(R.string.left_volume);
        } else {
            nameText.setText(R.string.right_volume);
        }

        findView(R.id.ivVolumeDown).setOnClickListener(new ClickListener());
        findView(R.id.ivVolumeUp).setOnClickListener(new ClickListener());
        // Runs each time the view is built, so a profile that is still incomplete triggers device
        // reads again whenever the page is recreated.
        checkDeviceStatus();
    }

    @Override
    protected void initData() {
    }

    @Override
    public synchronized void onEventBusMessage(MdlEventBus eventMessage) {
        super.onEventBusMessage(eventMessage);
        switch (eventMessage.eventType) {
            case 234:
                if ((EarSide) eventMessage.data != side) {
                    return;
                }
                refreshBatteryUI();
                break;
            case 255:
                if ((EarSide) eventMessage.data != side) {
                    return;
                }
                presenter.bindDevice((EarSide) eventMessage.data);
                break;
            case 245:
                if ((EarSide) eventMessage.data != side) {
                    return;
                }
                refreshVolumeUI();
                break;
            case 246:
                if ((EarSide) eventMessage.data != side) {
                    return;
                }
                presenter.handleParamWritten();
                break;
        }
    }

    private void refreshBatteryUI() {
        ProfileValue model = ProfileManager.getInstance().getProfile(side);

        if (model == null) {
            ToastUtil.log("refreshBatteryUI model为空");
            return;
        }
        ToastUtil.log("-----------side:%s--chipProfileValue.battery:%d", side, model.battery);
        int battery = model.battery;
        batteryText.setText(StringUtils.format(" %d%%", battery));
        ResUtil.setDrawables(batteryText, getBatteryIcon(battery), 0, 0, 0);
    }

    /**
     * Strict thresholds over the percentage: 81 or more gives level 5, exactly 80 gives level 4,
     * and 20 or below gives level 1.
     */
    private int getBatteryIcon(int battery) {
        if (battery > 80) {
            return R.drawable.ic_battery_level_5;
        } else if (battery > 60) {
            return R.drawable.ic_battery_level_4;
        } else if (battery > 40) {
            return R.drawable.ic_battery_level_3;
        } else if (battery > 20) {
            return R.drawable.ic_battery_level_2;
        } else {
            return R.drawable.ic_battery_level_1;
        }
    }

    private void refreshVolumeUI() {
        ProfileValue model = ProfileManager.getInstance().getProfile(side);
        if (model == null) {
            ToastUtil.log("refreshVolumeUI model为空");
            return;
        }
        volume = SessionManager.toVolumeLevel(model.volume);

        // While mute is shown, a profile level of -10 leaves the mute icon in place; any other
        // level clears mute and shows the number, so a change made on the device ends the muted
        // display.
        if (muteText.isSelected() && volume == -10) {
            return;
        }

        muteText.setSelected(false);
        volumeText.setText(SessionManager.formatVolume(volume));
        ResUtil.setDrawables(volumeText, 0, 0, 0, 0);
    }

    /**
     * Same guard as refreshVolumeUI: muted at -10 means nothing is shown or sent. Example: muted
     * at -10, pressing down gives -11, which is clamped back to -10, so the call returns and mute
     * stays; pressing up gives -9, which clears mute, shows -9 and sends it.
     */
    private void setVolumeAndSend(int volume, EarSide side) {
        if (muteText.isSelected() && volume == -10) {
            return;
        }

        muteText.setSelected(false);
        volumeText.setText(SessionManager.formatVolume(volume));
        ResUtil.setDrawables(volumeText, 0, 0, 0, 0);

        sendVolume(volume, side);
    }

    private void sendVolume(int value, EarSide side) {
        DeviceCommands.setVolume(side, value);
    }

    /**
     * Each missing value gets its own read request, preceded by a sleep(20) on the calling thread,
     * so in initView up to four reads are spaced out one after another.
     */
    private void checkDeviceStatus() {
        ProfileValue model = ProfileManager.getInstance().getProfile(side);

        if (model == null) {
            ToastUtil.log("【%s】数据为空", side);
            return;
        }

        if (model.volume == -5) {
            StringUtils.sleep(20);
            DeviceCommands.readVolume(side);
        }

        if (model.battery == -5) {
            StringUtils.sleep(20);
            DeviceCommands.readBattery(side);
        }

        if (model.chipState == -5) {
            StringUtils.sleep(20);
            DeviceCommands.readChipState(side);
        }

        if (TextUtils.isEmpty(model.address)) {
            StringUtils.sleep(20);
            DeviceCommands.readAddress(side);
        }
    }

    private class ClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.ivVolumeDown:
                    --volume;
                    volume = Math.max(volume, -10);
                    setVolumeAndSend(volume, side);
                    break;
                case R.id.ivVolumeUp:
                    ++volume;
                    volume = Math.min(volume, 10);
                    setVolumeAndSend(volume, side);
                    break;
                case R.id.tvMute:
                    // Switching mute on saves the current level and sends -10 with the mute icon;
                    // switching it off restores the saved level. Either way the value goes
                    // straight to sendVolume, past the mute guard in setVolumeAndSend.
                    muteText.setSelected(!muteText.isSelected());
                    if (muteText.isSelected()) {
                        savedVolume = volume;
                        volume = -10;
                        volumeText.setText("");
                        ResUtil.setDrawables(volumeText, R.drawable.ic_mute_label, 0, 0, 0);
                    } else {
                        volume = savedVolume;
                        volumeText.setText(SessionManager.formatVolume(volume));
                        ResUtil.setDrawables(volumeText, 0, 0, 0, 0);
                    }

                    sendVolume(volume, side);
                    break;
            }
        }
    }

    @Override
    public void onBondResult(MdlBaseHttpResp result) {
        // Ignored when this ear is not connected or has no profile. On success the ear's address
        // is added to the stored "_BONDED_ADDRESS" set; on failure the current time is stored
        // under a key ending in that address.
        if (!ConnectionState.isConnected(side)) {
            return;
        }

        ProfileValue model = ProfileManager.getInstance().getProfile(side);
        if (model == null) {
            return;
        }
        String address = model.address;

        if (result.Code == 0) {
            Set<String> bondedSet = Preferences.getStringSet("_BONDED_ADDRESS");
            bondedSet.add(address);
            Preferences.putStringSet("_BONDED_ADDRESS", bondedSet);
        } else {
            Preferences.put("_BONDED_FAILED_ADDRESS_" + address, DeviceBusyChecker.currentTime());
        }
    }
}
