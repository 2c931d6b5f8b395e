package cn.sellavia.hxtws.entity;

/**
 * One measured row: ear, frequency, hearing threshold and discomfort threshold.
 */
public class VOAudiometryResultItem {
    public String leftRight;//左右耳
    public int frequency;//频率值
    public int auditoryThreshold;//听阈值
    public int uncomfortableLevel;//不适阈值
}
