/*
 * Drives remote fitting. fetchPrescription loads the latest prescription and keeps its id.
 * checkNeedUpdateParams compares each prescription detail with the profile of its connected ear
 * and gives the view a map of differences per ear. reportParamsUpdated then posts the kept id to
 * prescription/applied, so it needs a successful fetch first, or it sends a null id.
 */
package cn.sellavia.hxtws.ui.customer.mvp.presenter;

import android.text.TextUtils;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlPrescriptionDetailItem;
import cn.sellavia.hxtws.entity.MdlPrescriptionResponse;
import cn.sellavia.hxtws.entity.MdlPrescriptionResponseDetail;
import cn.sellavia.hxtws.entity.VOCustomerServiceNeedUpdateParam;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.customer.mvp.view.CustomerServiceView;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.ConnectionState;

/**
 * Remote fitting: the user's latest prescription, the parameters of it that differ from what the
 * connected ears hold, and the report once they are written.
 */
public class CustomerServicePresenter extends HttpPresenter<CustomerServiceView> {
    /**
     * The number of WDRC channels compared. If a gain list is shorter than this, the missing
     * channels are skipped.
     */
    private static final int CHANNELS = 8;
    /**
     * Set by each prescription reply, and null after a failed reply or one with no data.
     */
    private String prescriptionId;

    public CustomerServicePresenter(CustomerServiceView view) {
        super(view);
    }

    public void fetchPrescription(Map<String, String> params) {
        // The explicit type argument lets the lambda read resp.Data as an MdlPrescriptionResponse.
        this.<MdlPrescriptionResponse>post("prescription/latest", params, MdlPrescriptionResponse.class, true, (v, resp) -> {
            prescriptionId = resp.Code == 0 && resp.Data != null ? resp.Data.id : null;
            v.onPrescriptionLoaded(resp);
        });
    }

    /**
     * Per connected ear, the prescription's values that differ from the ear's own: volume, WDRC
     * switch, noise reduction, and each channel's WDRC inflection-point gains ([low, high], from the
     * low- and high-level gain lists). needUpdateCount is the number of these writes.
     */
    public void checkNeedUpdateParams(MdlPrescriptionResponse prescription) {
        // LinkedHashMap keeps the order of the prescription's details for the view.
        Map<EarSide, VOCustomerServiceNeedUpdateParam> map = new LinkedHashMap<>();
        // If two details name the same ear, the later one replaces the earlier in the map.
        for (MdlPrescriptionResponseDetail detail : prescription.prescriptionDetailDTOs) {
            // A detail whose leftRight matches neither constant gets a null side and is skipped.
            EarSide side = TextUtils.equals(BaseCommonConstants.EAR_LEFT, detail.leftRight) ? EarSide.Left
                    : TextUtils.equals(BaseCommonConstants.EAR_RIGHT, detail.leftRight) ? EarSide.Right : null;
            // Disconnected ears are skipped, so the map holds only ears whose profile can be read.
            ProfileValue current = side == null || !ConnectionState.isConnected(side) ? null
                    : ProfileManager.getInstance().getProfile(side);
            if (current != null) {
                map.put(side, diff(side, detail, current));
            }
        }
        MdlBaseHttpResp<Map<EarSide, VOCustomerServiceNeedUpdateParam>> resp = new MdlBaseHttpResp<>();
        // Code is always 0, even when no ear matched and the map is empty.
        resp.Code = 0;
        resp.Data = map;
        if (view() != null) {
            view().onNeedUpdateParamsLoaded(resp);
        }
    }

    private static VOCustomerServiceNeedUpdateParam diff(EarSide side, MdlPrescriptionResponseDetail d, ProfileValue cur) {
        VOCustomerServiceNeedUpdateParam p = new VOCustomerServiceNeedUpdateParam();
        p.side = side;
        // A null field in the prescription is left out and not counted as a write.
        if (d.volume != null && d.volume != cur.volume) {
            p.volume = d.volume;
            p.needUpdateCount++;
        }
        if (d.wdrcEnable != null && d.wdrcEnable != cur.wdrcEnabled) {
            p.wdrcSwitch = d.wdrcEnable;
            p.needUpdateCount++;
        }
        // The flag becomes 1 or 0 so it can be compared with the ear's numeric nrState.
        if (d.nrEnable != null && (d.nrEnable ? 1 : 0) != cur.nrState) {
            p.nrStatus = d.nrEnable ? 1 : 0;
            p.needUpdateCount++;
        }
        for (int ch = 0; ch < CHANNELS; ch++) {
            Integer low = gain(d.lowLevelGain, ch);
            Integer high = gain(d.highLevelGain, ch);
            // A channel is compared only when both its low and high gains parse.
            if (low == null || high == null) {
                continue;
            }
            // byteValue keeps the low 8 bits, so a gain above 127 wraps around, for example 200
            // becomes -56.
            byte[] gains = {low.byteValue(), high.byteValue()};
            // The aid reports a channel's gains count first.
            if (!Arrays.equals(new byte[]{(byte) gains.length, gains[0], gains[1]}, cur.wdrcInflectionPointGain.get(ch))) {
                // This runs when the profile's entry for ch is not exactly {2, low, high}. For
                // example, low 10 and high 5 must match {2, 10, 5}, or the channel is written.
                p.wdrcInflectionPointGain.put(ch, gains);
                p.needUpdateCount++;
            }
        }
        return p;
    }

    private static Integer gain(List<MdlPrescriptionDetailItem> items, int channel) {
        // A missing list, a list too short for the channel, or a null entry all give null.
        if (items == null || items.size() <= channel || items.get(channel) == null) {
            return null;
        }
        try {
            // The value is a decimal string rounded to the nearest whole gain, so "12.5" gives 13.
            // A null or unparsable string throws, and the catch turns that into null.
            return (int) Math.round(Double.parseDouble(items.get(channel).value));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Tells the server the latest prescription is now on the device. */
    public void reportParamsUpdated() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        // Sends the id kept by the last prescription reply, which is null if that reply failed.
        params.put("prescriptionId", prescriptionId);
        post("prescription/applied", params, Object.class, false, CustomerServiceView::onEmptyResponse);
    }
}
