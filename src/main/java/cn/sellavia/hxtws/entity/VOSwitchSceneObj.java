/*
 * Pairs an ear side with a scene index, both set by its only constructor.
 */
package cn.sellavia.hxtws.entity;

import hearing.device.sdk.core.EarSide;

public class VOSwitchSceneObj {
    public EarSide side;
    public int sceneIndex;

    public VOSwitchSceneObj(EarSide side, int sceneIndex) {
        this.side = side;
        this.sceneIndex = sceneIndex;
    }
}
