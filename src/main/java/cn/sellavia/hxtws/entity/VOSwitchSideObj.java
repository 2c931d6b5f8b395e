/*
 * Pairs an ear side with a work count, both set by its only constructor.
 */
package cn.sellavia.hxtws.entity;

import hearing.device.sdk.core.EarSide;

public class VOSwitchSideObj {
    public EarSide side;
    public int workCount;

    public VOSwitchSideObj(EarSide side, int workCount) {
        this.side = side;
        this.workCount = workCount;
    }
}
