/*
 * Callbacks for the login screen: one for each login kind, two for the user-info reply and one for
 * the device-info upload, on top of the verification-code callbacks.
 */
package cn.sellavia.hxtws.ui.user.mvp.view;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

public interface LoginView extends CheckCodeView {
    void onPhoneLoginResult(MdlBaseHttpResp<MdlLoginResponse> resp);
    void onLoginResult(MdlBaseHttpResp<MdlLoginResponse> resp);
    void onWechatLoginResult(MdlBaseHttpResp<MdlLoginResponse> resp);
    void onUserInfoFetched(MdlBaseHttpResp<MdlUserInfo> resp);
    void onUserInfoResult(MdlBaseHttpResp<MdlUserInfo> resp);
    void onLoginSuccess(MdlBaseHttpResp resp);
}
