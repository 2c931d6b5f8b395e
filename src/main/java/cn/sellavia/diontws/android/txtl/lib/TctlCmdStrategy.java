/*
 * Contract for a hearing-aid fitting configuration: init prepares it with a Context, and open
 * turns both ears' thresholds into named integer arrays.
 */
package cn.sellavia.diontws.android.txtl.lib;

import android.content.Context;

import java.util.Map;

/**
 * description:  tctl助听器相关的配置
 */

public interface TctlCmdStrategy {
    void init(Context context);

    Map<String, int[]> open(float[] rightEarThresholds, float[] leftEarThresholds, int haseWearingHAExperience, int isMan, int domLeftEarHearing);

    public int[] getSelfFittingCenterFrequency();

}
