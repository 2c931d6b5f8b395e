/*
 * Holds one ear side and a gain table that the constructor creates as an 8-by-3 array of zeros;
 * checkAndResetDataBeforeWrite only logs that table.
 */
package cn.sellavia.hxtws.entity;

import hearing.device.sdk.core.EarSide;

import base.android.app.common.utils.ToastUtil;

import java.util.Arrays;

public class VODeviceParam4Calibration {
    public EarSide side;
    public double[][] gain;//【通道个数】*【频率】

    public VODeviceParam4Calibration(){
        this.gain = new double[8][3];
    }
    public void checkAndResetDataBeforeWrite(){
        ToastUtil.info("调整--------g45:%s", Arrays.deepToString(this.gain));
    }
}
