/*
 * Callbacks through which DeviceConnectedPresenter hands back the server replies to its bind and
 * parameter-upload requests.
 */
package cn.sellavia.hxtws.ui.tab.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface DeviceConnectedView extends BaseView {
    void onBondResult(MdlBaseHttpResp result);
    void onHttpResult(MdlBaseHttpResp baseResp);
}
