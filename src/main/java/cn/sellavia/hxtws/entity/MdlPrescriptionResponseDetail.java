/*
 * Holds one prescription detail as lists of item, sub-item and value triples for gain, limit,
 * expansion, noise and EQ settings, plus scalar settings and nested battery and front-end objects.
 * The lists start empty rather than null. The boxed numbers, flags and nested objects stay null
 * until assigned, so check them before unboxing.
 */
package cn.sellavia.hxtws.entity;

import java.util.ArrayList;
import java.util.List;

public class MdlPrescriptionResponseDetail {
    public List<MdlPrescriptionDetailItem> lowLevelGain = new ArrayList<>(); //低增益
    public List<MdlPrescriptionDetailItem> highLevelGain = new ArrayList<>(); //高增益
    public List<MdlPrescriptionDetailItem> outputLimitValue = new ArrayList<>(); //输出限制
    public List<MdlPrescriptionDetailItem> expansionEnableValue = new ArrayList<>(); //扩展使能
    public List<MdlPrescriptionDetailItem> expansionThreshold = new ArrayList<>(); //扩展阈值
    public List<MdlPrescriptionDetailItem> expansionRatio = new ArrayList<>(); //扩展比例
    public List<MdlPrescriptionDetailItem> nrDepth = new ArrayList<>(); //噪声抑制深度
    public List<MdlPrescriptionDetailItem> eqThresholdGain = new ArrayList<>(); //eq自适应 当前环境下增益
    /**
     * Boxed Double, unlike the Integer settings below, and null when absent.
     */
    public Double gainGraduallyRate; //增益渐变
    public Integer nrResponseRate; //噪音抑制强度
    public Integer currentMemory; //当前记忆
    public Integer volume; //音量
    public Integer lowerThreshold; //eq自适应环境阈值下限
    public Integer upperThreshold; //eq自适应环境阈值上限
    @Deprecated
    public String agcoValue;
    public Boolean eqEnable;    //eq自适应 全局开关的使能
    public Boolean wdrcEnable; //wdrc全局开关的使能
    public Boolean nrEnable; //噪音抑制全局开关的使能
    public String leftRight;   //左右耳
    public String id;
    public String prescriptionId;
    public String productType; //产品型号
    public String productId;
    /**
     * Both nested objects are null unless assigned.
     */
    public MdlPrescriptionDetailBattery batteryDTO;
    public MdlPrescriptionDetailFrontEnd frontEndDTO;
}
