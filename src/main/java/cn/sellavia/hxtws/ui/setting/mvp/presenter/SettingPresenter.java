/*
 * Sends the settings screen's account and device requests through HttpPresenter, each with the
 * loading state shown, and offers two static helpers for other screens. deviceParams gathers the
 * user id and each connected ear's address, volume, WDRC and noise-reduction state.
 * getFactoryResult fills one ear's audiogram from three parallel arrays indexed by frequency
 * position.
 */
package cn.sellavia.hxtws.ui.setting.mvp.presenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VODeviceParam4Upload;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.view.SettingView;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.ConnectionState;

public class SettingPresenter extends HttpPresenter<SettingView> {
    /** The factory audiogram: the static audiometry's starting levels (dB HL), UCL in dB. */
    private static final int[] FACTORY_FREQUENCIES = {250, 500, 1000, 2000, 4000, 6000};
    /**
     * Indexed like FACTORY_FREQUENCIES, whose length drives the loop, so all three arrays must
     * keep six entries or getFactoryResult throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] FACTORY_HEARING = {60, 60, 65, 70, 75, 80};
    private static final int[] FACTORY_UNCOMFORTABLE = {110, 110, 110, 110, 95, 95};

    public SettingPresenter(SettingView view) {
        super(view);
    }

    /** Deletes the account. */
    public void logoff(Map<String, Object> params) {
        post("user/logoff", params, Object.class, true, SettingView::onLogoffResult);
    }

    public void unbindWechat(Map<String, Object> params) {
        post("user/wechat/unbind", params, MdlLoginResponse.class, true, SettingView::onUnbindWechatResult);
    }

    /** Uploads the connected ears' current parameters. */
    public void uploadParams() {
        // deviceParams runs at call time, so only ears connected at that moment are uploaded.
        post("device/params/upload", deviceParams(), Object.class, true, SettingView::onUploadParamsResult);
    }

    /**
     * The user's id and the parameters read from each connected ear, as the server keeps them.
     */
    public static Map<String, Object> deviceParams() {
        List<VODeviceParam4Upload> list = new ArrayList<>();
        for (EarSide side : new EarSide[]{EarSide.Left, EarSide.Right}) {
            ProfileValue value = ProfileManager.getInstance().getProfile(side);
            // An ear with no profile or no connection is skipped; with both skipped the list is
            // empty, yet the map is still returned and posted.
            if (value == null || !ConnectionState.isConnected(side)) {
                continue;
            }
            VODeviceParam4Upload p = new VODeviceParam4Upload();
            p.leftRight = side == EarSide.Left ? BaseCommonConstants.EAR_LEFT : BaseCommonConstants.EAR_RIGHT;
            p.productId = value.address;
            p.productType = "DionHX";
            p.volume = value.volume;
            p.wdrcEnable = value.wdrcEnabled;
            // nrState becomes a flag: any nonzero value counts as enabled.
            p.nrEnable = value.nrState != 0;
            list.add(p);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("params", list);
        return params;
    }

    /**
     * The factory audiogram for one ear, written to the device by a factory reset (Setting, Qc).
     */
    public static VOAudiometryFinalResult getFactoryResult(EarSide side) {
        VOAudiometryFinalResult result = new VOAudiometryFinalResult();
        result.side = side;
        // Example for Left: 250 Hz gets hearing 60 and UCL 110, and 4000 Hz gets 75 and 95; the
        // right-ear maps are not written.
        for (int i = 0; i < FACTORY_FREQUENCIES.length; i++) {
            if (side == EarSide.Left) {
                result.leftHearingDB.put(FACTORY_FREQUENCIES[i], FACTORY_HEARING[i]);
                result.leftUncomfortableDB.put(FACTORY_FREQUENCIES[i], FACTORY_UNCOMFORTABLE[i]);
            } else {
                result.rightHearingDB.put(FACTORY_FREQUENCIES[i], FACTORY_HEARING[i]);
                result.rightUncomfortableDB.put(FACTORY_FREQUENCIES[i], FACTORY_UNCOMFORTABLE[i]);
            }
        }
        return result;
    }
}
