/*
 * Sends the server two kinds of device data for the connected-device screen: a binding of an ear's
 * device address to the logged-in user, and the ears' parameters after one was written. Each
 * request goes through the inherited post, and its reply is handed to the matching
 * DeviceConnectedView callback.
 */
package cn.sellavia.hxtws.ui.tab.mvp.presenter;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import base.android.app.common.utils.ToastUtil;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.presenter.SettingPresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.DeviceConnectedView;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.Preferences;

public class DeviceConnectedPresenter extends HttpPresenter<DeviceConnectedView> {

    public DeviceConnectedPresenter(DeviceConnectedView view) {
        super(view);
    }

    /** Binds the ear's device (its address) to the user, unless it was bound before. */
    public void bindDevice(EarSide side) {
        ProfileValue value = ProfileManager.getInstance().getProfile(side);
        // An ear with no profile or no address yet is skipped instead of being sent with an empty
        // address; for example, a right ear whose address is already in the stored
        // "_BONDED_ADDRESS" set sends nothing.
        if (value == null || TextUtils.isEmpty(value.address)
                || Preferences.getStringSet("_BONDED_ADDRESS").contains(value.address)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("address", value.address);
        // The server tells ears apart by the SDK's left/right constants, and any side other than
        // Left is sent as right.
        params.put("leftRight", side == EarSide.Left ? BaseCommonConstants.EAR_LEFT : BaseCommonConstants.EAR_RIGHT);
        post("device/bind", params, Object.class, false, DeviceConnectedView::onBondResult);
    }

    /** A parameter was written to the device: the server gets the ears' new parameters. */
    public void handleParamWritten() {
        // The body is whatever SettingPresenter.deviceParams() builds, and the reply goes to
        // onHttpResult, not onBondResult.
        post("device/params/upload", SettingPresenter.deviceParams(), Object.class, false, DeviceConnectedView::onHttpResult);
    }

    /**
     * Only writes a log line; it sends nothing and does not touch the view.
     */
    public void handleHttpSuccess() {
        ToastUtil.log("device params uploaded");
    }
}
