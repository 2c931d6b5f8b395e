/*
 * Plain holder of eight battery-related prescription values, all typed as String; this class does
 * no parsing or range checking of them.
 */
package cn.sellavia.hxtws.entity;

public class MdlPrescriptionDetailBattery {
    public String batteryPointA;                  //电池输入电压计算而得的OVP
    public String batteryPointB;                  //电池输入电压计算而得的OVI
    public String batteryPointC;                  //电池输入电压计算而得的UI
    public String batteryPointD;                  //电池输入电压计算而得的UVP
    public String batteryPercentB;         //电池输入电压计算而得的SOCB
    public String batteryPercentC;                  //电池输入电压计算而得的SOCC
    public String lowBatteryAlertThreshold;     //电池输入电压计算而得的电池电量低阈值
    public String lowBatteryAlertTimeout;       //电池输入电压计算而得的电池电量超时时间
}
