// Stand-in for the Tencent hearing-aid fitting library (not served): one fitting's result.
package com.tencent.hearingaid;

public class HearingAidDataLegacy {
    /** Thresholds in dB HL, the right ear's then the left ear's, on the pure-tone grid. */
    public float[] pureToneAudioGram;
    /** Uncomfortable levels in dB HL, in the same order. */
    public float[] uncomfortableLevel;
    /** The fitting bands' centre frequencies in Hz. */
    public int[] selfFittingCenterFrequency;
    /** Per band: insertion gain in dB for soft, medium and loud input. */
    public float[][] gainCurve;
}
