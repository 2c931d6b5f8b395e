// Stand-in for the Tencent hearing-aid fitting library (not served). A plain rule in place of the
// library's prescription: per band, the two ears' mean threshold H (interpolated in log frequency,
// held flat past the grid's ends) gets 0.6*H for soft, 0.5*H for medium and 0.4*H for loud input;
// UCL = min(120, max(H + 10, 100 + (H - 50) / 2)). No licence is read.
package com.tencent.hearingaid;

import android.content.Context;

public class HearingAidLegacy {
    private static final float[] INPUT_GAIN_RATIO = {0.6f, 0.5f, 0.4f};

    public HearingAidLegacy(Context context, String licensePath) {
    }

    public HearingAidDataLegacy hearingAidDataOpen(int[] pureToneCenterFrequency, int[] selfFittingCenterFrequency,
                                                   float[] rightEarThresholds, float[] leftEarThresholds, int hasWearingHAExperience) {
        int n = pureToneCenterFrequency.length;
        HearingAidDataLegacy data = new HearingAidDataLegacy();
        data.pureToneAudioGram = new float[2 * n];
        data.uncomfortableLevel = new float[2 * n];
        float[] mean = new float[n];
        for (int i = 0; i < n; i++) {
            data.pureToneAudioGram[i] = rightEarThresholds[i];
            data.pureToneAudioGram[n + i] = leftEarThresholds[i];
            data.uncomfortableLevel[i] = ucl(rightEarThresholds[i]);
            data.uncomfortableLevel[n + i] = ucl(leftEarThresholds[i]);
            mean[i] = (rightEarThresholds[i] + leftEarThresholds[i]) / 2;
        }
        data.selfFittingCenterFrequency = selfFittingCenterFrequency;
        data.gainCurve = new float[selfFittingCenterFrequency.length][INPUT_GAIN_RATIO.length];
        for (int b = 0; b < selfFittingCenterFrequency.length; b++) {
            float h = Math.max(0, threshold(pureToneCenterFrequency, mean, selfFittingCenterFrequency[b]));
            for (int j = 0; j < INPUT_GAIN_RATIO.length; j++) {
                data.gainCurve[b][j] = INPUT_GAIN_RATIO[j] * h;
            }
        }
        return data;
    }

    private static float ucl(float h) {
        return Math.min(120, Math.max(h + 10, 100 + (h - 50) / 2));
    }

    private static float threshold(int[] freqs, float[] h, int f) {
        if (f <= freqs[0]) return h[0];
        for (int i = 1; i < freqs.length; i++) {
            if (f <= freqs[i]) {
                double t = Math.log((double) f / freqs[i - 1]) / Math.log((double) freqs[i] / freqs[i - 1]);
                return (float) (h[i - 1] + t * (h[i] - h[i - 1]));
            }
        }
        return h[h.length - 1];
    }
}
