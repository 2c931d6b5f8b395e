package hearing.device.sdk.core;

import android.util.SparseArray;

/**
 * What one ear last reported. -5 (and an empty address) means not read yet.
 */
public class ProfileValue {
    public int volume = -5;
    public int battery = -5;
    public int chipState = -5;
    public String address = "";
    public String firmwareVersion = "";
    public int ascMinBattery = -5;
    public int sound = -5;
    public boolean wdrcEnabled;
    // params 773..779
    public int afcState = -5, nrState = -5, wnrState = -5, ascState = -5, bfState = -5, toneState = -5, sceneState = -5;
    /** per channel 0..7 */
    public SparseArray<byte[]> wdrcInit = new SparseArray<>();
    /** per channel: [0] PTA, [1] UCL */
    public SparseArray<byte[]> wdrcHearing = new SparseArray<>();
    public SparseArray<byte[]> wdrcInflectionPointLoudness = new SparseArray<>();
    public SparseArray<byte[]> wdrcInflectionPointGain = new SparseArray<>();
}
