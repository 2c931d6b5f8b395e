/*
 * Receives SettingPresenter's replies for account deletion, WeChat unbinding with its
 * MdlLoginResponse data, and the device parameter upload.
 */
package cn.sellavia.hxtws.ui.setting.mvp.view;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface SettingView extends BaseView {
    void onLogoffResult(MdlBaseHttpResp data);
    void onUnbindWechatResult(MdlBaseHttpResp<MdlLoginResponse> data);
    void onUploadParamsResult(MdlBaseHttpResp data);
}
