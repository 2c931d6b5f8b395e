/*
 * Holds one audiometry result: the ear side, chart line data sets, per-frequency averages, and
 * per-ear maps from frequency to hearing level and to uncomfortable level. Every collection starts
 * empty rather than null, and SparseIntArray.get returns 0 for a frequency that was never put.
 * toString joins all fields into one string.
 */
package cn.sellavia.hxtws.entity;

import hearing.device.sdk.core.EarSide;

import android.util.SparseIntArray;

import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class VOAudiometryFinalResult {

    /**
     * Null until the code that fills the result sets it.
     */
    public EarSide side;

    public List<LineDataSet> chartDataList = new ArrayList<>();
    /**
     * 各频率的平均值
     */
    public List<Integer> averageList = new ArrayList<>();

    /**
     * 左耳的幅值:<频率,幅值>
     */
    public SparseIntArray leftHearingDB = new SparseIntArray();
    /**
     * 右耳的幅值:<频率，幅值>
     */
    public SparseIntArray rightHearingDB = new SparseIntArray();

    /**
     * 左耳的不适宜:<频率,幅值>
     */
    public SparseIntArray leftUncomfortableDB = new SparseIntArray();
    /**
     * 右耳的不适宜:<频率，幅值>
     */
    public SparseIntArray rightUncomfortableDB = new SparseIntArray();

    @Override
    public String toString() {
        return "VOAudiometryFinalResult{" +
                "side=" + side +
                "chartDataList=" + chartDataList +
                ", averageList=" + averageList +
                ", leftHearingDB=" + leftHearingDB +
                ", rightHearingDB=" + rightHearingDB +
                ", leftUncomfortableDB=" + leftUncomfortableDB +
                ", rightUncomfortableDB=" + rightUncomfortableDB +
                '}';
    }
}
