/*
 * Public-field record of one ear's device settings, with battery and front-end sub-objects and
 * per-item lists of prescription detail objects. Every boxed value and list starts null, so
 * callers must check for null before unboxing or iterating, and an absent list stays distinct from
 * an empty one.
 */
package cn.sellavia.hxtws.entity;

import java.util.List;

public class VODeviceParam4Upload {

    public String id;
    public String leftRight;// 左右耳标识
    public String productId;//产品id
    public String productType;//产品类型
    public String prescriptionId;//处方id
    public Boolean eqEnable;//Eq使能标识
    public Boolean wdrcEnable;//WDRC使能标识
    public Boolean nrEnable;//降噪使能标识
    public Double gainGraduallyRate;//增益渐变速率
    public Integer currentMemory;//当前记忆通道
    public Integer volume;//当前音量
    public Integer upperThreshold;//门限值上限阈值
    public Integer lowerThreshold;//下限阈值
    public Integer nrResponseRate;//降噪响应速率
    public String agcoValue;
    public MdlPrescriptionDetailBattery batteryDTO;
    /**
     * All eight lists share the element type MdlPrescriptionDetailItem.
     */
    public List<MdlPrescriptionDetailItem> lowLevelGains = null;//低电平增益
    public List<MdlPrescriptionDetailItem> highLevelGains = null;//高电平增益
    public List<MdlPrescriptionDetailItem> outputLimitValues = null;//压缩限幅值
    public List<MdlPrescriptionDetailItem> expansionEnableValues = null;//扩张使能标识
    public List<MdlPrescriptionDetailItem> expansionThresholds = null;//扩张阈值
    public List<MdlPrescriptionDetailItem> expansionRatios = null;//扩张压缩比率
    public List<MdlPrescriptionDetailItem> nrDepths = null;//降噪深度
    public List<MdlPrescriptionDetailItem> eqThresholdGains = null;//均衡器增益值
    public MdlPrescriptionDetailFrontEnd frontEndDTO;//前端子对象

}
