/*
 * Carries one ear side plus optional settings such as volume, WDRC data and several status values.
 * The boxed fields start null, so a reader can tell a value left unset from 0 or false. The two
 * SparseArrays map int keys to raw byte arrays. toString lists every field.
 */
package cn.sellavia.hxtws.entity;

import hearing.device.sdk.core.EarSide;

import android.util.SparseArray;

public class VOCustomerServiceNeedUpdateParam {
    public EarSide side;
    /**
     * A plain int that starts at 0; nothing in this class keeps it in step with how many fields
     * are set.
     */
    public int needUpdateCount;
    public Integer volume;
    public SparseArray<byte[]> wdrcHearing = new SparseArray<>();//wdrc 的TotalHearing
    public SparseArray<byte[]> wdrcInflectionPointGain = new SparseArray<>();//wdrc 的拐点增益
    public Boolean wdrcSwitch = null;
    public Integer afcStatus;
    public Integer nrStatus;
    public Integer wnrStatus;
    public Integer ascStatus;
    public Integer bfStatus;
    public Integer toneStatus;//均衡效果设置
    public Integer sceneStatus;
    //耳鸣掩蔽--start--
    public Integer tinnitusMaskingNoiseType;
    public Integer tinnitusMaskingNoiseVolume;
    //耳鸣掩蔽--end--

    @Override
    public String toString() {
        return "VOCustomerServiceNeedUpdateParam{" +
                "side=" + side +
                ", needUpdateCount=" + needUpdateCount +
                ", volume=" + volume +
                ", wdrcHearing=" + wdrcHearing +
                ", wdrcInflectionPointGain=" + wdrcInflectionPointGain +
                ", wdrcSwitch=" + wdrcSwitch +
                ", afcStatus=" + afcStatus +
                ", nrStatus=" + nrStatus +
                ", wnrStatus=" + wnrStatus +
                ", ascStatus=" + ascStatus +
                ", bfStatus=" + bfStatus +
                ", toneStatus=" + toneStatus +
                ", sceneStatus=" + sceneStatus +
                ", tinnitusMaskingNoiseType=" + tinnitusMaskingNoiseType +
                ", tinnitusMaskingNoiseVolume=" + tinnitusMaskingNoiseVolume +
                '}';
    }

}
