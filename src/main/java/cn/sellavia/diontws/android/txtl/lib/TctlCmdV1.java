/*
 * Implements the fitting strategy on top of HearingAidLegacy: init copies a license asset to the
 * cache and builds the aid, and open runs hearingAidDataOpen on both ears' thresholds. The
 * resulting audiogram and discomfort levels are truncated to ints. Each band's three gain-curve
 * points get a correction, a boost and a 0 to 120 clamp before being split into low, middle and
 * high gain arrays keyed by name.
 */
package cn.sellavia.diontws.android.txtl.lib;

import android.content.Context;

import com.tencent.hearingaid.HearingAidDataLegacy;
import com.tencent.hearingaid.HearingAidLegacy;

import cn.sellavia.hxtws.entity.MyContext;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * description: tctl classic 版本配置
 */
public class TctlCmdV1 implements TctlCmdStrategy {

    public TctlCmdV1() {}

    private static final int[] PURE_TONE_CENTER_FREQUENCY = { 250, 500, 1000, 2000, 4000, 6000 };
    private static final int[] SELF_FITTING_CENTER_FREQUENCY = { 495, 760, 1131, 1651, 2379, 3399, 4828, 6830 };
    private HearingAidLegacy aid;
    /**
     * Holds the result of the latest open call; each call replaces it.
     */
    public HearingAidDataLegacy data;

    @Override
    public int[] getSelfFittingCenterFrequency() {
        return SELF_FITTING_CENTER_FREQUENCY;
    }

    @Override
    public void init(Context context) {
        String path = Utility.getAssetsCacheFile("license_hk.txt");
        aid = new HearingAidLegacy(context, path);
    }

    @Override
    public Map<String, int[]> open(float[] rightEarThresholds, float[] leftEarThresholds, int haseWearingHAExperience, int isMan, int domLeftEarHearing) {
        // Lets open run without an explicit init by creating the aid with a MyContext.
        if (aid == null) {
            init(new MyContext());
        }
        int middleGainIndex = 1;
        //调用hearingAidDataOpen， 拿到助听器数据
        data = aid.hearingAidDataOpen(PURE_TONE_CENTER_FREQUENCY, SELF_FITTING_CENTER_FREQUENCY, rightEarThresholds, leftEarThresholds, haseWearingHAExperience);
        //听力图
        int[] pta = Utility.floatArr2IntArr(data.pureToneAudioGram);
        //不舒适阈
        int[] ucl = Utility.floatArr2IntArr(data.uncomfortableLevel);
        //助听器增益。
        int[] lowGain;
        int[] middleGain;
        int[] highGain;
        int[] menCorrection = { 3, 4, 4, 4, 4, 1, 0, 0 };
        int[] womenCorrection = { 1, 2, 2, 2, 2, 1, 0, 0 };

        // This flag is true when the input is 0. When it is true, women get a flat -2 and men 0 on
        // every band; when it is false, each band takes its entry from the correction table for
        // the caller's sex, one entry for each of the eight self-fitting frequencies.
        boolean haseWearingHAExperience_result = haseWearingHAExperience == 0;
        boolean isMan_result = isMan != 0;
        UniLogUtils.i("--ZT--", "isMan:" + isMan_result + " haseWearingHAExperience:" + haseWearingHAExperience_result);

        lowGain = new int[data.selfFittingCenterFrequency.length];
        middleGain = new int[data.selfFittingCenterFrequency.length];
        highGain = new int[data.selfFittingCenterFrequency.length];
        int gainFix = 0;
        if (haseWearingHAExperience_result && !isMan_result) {
            gainFix = -2;
        }
        for (int i = 0; i < lowGain.length; i++) {
            if (!haseWearingHAExperience_result) {
                gainFix = isMan_result ? menCorrection[i] : womenCorrection[i];
            }
            float[] gainCurveData = data.gainCurve[i];
            int[] gainArr = new int[gainCurveData.length];
            for (int j = 0; j < gainCurveData.length; j++) {
                // +7 goes to the middle curve point of bands 0 and 1 only.
                // For example, 20.6 + 3 + 7 truncates to 30.
                int fix = middleGainIndex == j && i < 2 ? 7 : 0;
                // The cast truncates toward zero, so a band 2 middle point of 10.9 with a women's
                // correction of 2 gives 12.
                gainArr[j] = (int) (gainCurveData[j] + gainFix + fix);
            }
            // Only the first three curve points are read, as low, middle and high.
            lowGain[i] = handleGainRange(gainArr[0]);
            middleGain[i] = handleGainRange(gainArr[1]);
            highGain[i] = handleGainRange(gainArr[2]);
        }
        Map<String, int[]> params = new HashMap<>();
        params.put("pta", pta);
        params.put("ucl", ucl);
        params.put("lowGain", lowGain);
        params.put("middleGain", middleGain);
        params.put("highGain", highGain);
        return params;
    }

    /**
     * Clamps to 0..120, so 125 becomes 120 and -3 becomes 0.
     */
    private int handleGainRange(int gain) {
        return Math.max(Math.min(gain, 120), 0);
    }


}
