/*
 * Sends the login screen's requests: verification codes by SMS or mail through CheckCodePresenter,
 * the three logins, two reads of the user info and a device-info upload. Requests that share a
 * path differ only in which LoginView callback receives the reply, so the caller picks the method
 * by what the screen should do with that reply.
 */
package cn.sellavia.hxtws.ui.user.mvp.presenter;

import java.util.Map;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;

/**
 * All three logins go to one "login" request keyed by "channel" (1 code, 2 WeChat, 4 password); the
 * session token comes back in the reply's header and HttpManager keeps it.
 */
public class LoginPresenter extends CheckCodePresenter<LoginView> {

    public LoginPresenter(LoginView view) {
        super(view);
    }

    public void getPhoneCheckCode(Map<String, Object> params) {
        requestCheckCode("sms/code", params);
    }

    public void getMailCheckCode(Map<String, Object> params) {
        requestCheckCode("mail/code", params);
    }

    public void loginByCheckCode(Map<String, Object> params) {
        post("login", params, MdlLoginResponse.class, true, LoginView::onPhoneLoginResult);
    }

    public void loginByPassword(Map<String, Object> params) {
        post("login", params, MdlLoginResponse.class, true, LoginView::onLoginResult);
    }

    public void loginByWeChat(Map<String, Object> params) {
        post("login", params, MdlLoginResponse.class, true, LoginView::onWechatLoginResult);
    }

    /**
     * This is the same "user/info" request as getAccountState; only the callback that gets the
     * reply differs.
     */
    public void getUserInfo(Map<String, Object> params) {
        post("user/info", params, MdlUserInfo.class, true, LoginView::onUserInfoFetched);
    }

    public void getAccountState(Map<String, Object> params) {
        post("user/info", params, MdlUserInfo.class, true, LoginView::onUserInfoResult);
    }

    /**
     * The reply to this upload is what reaches the view as onLoginSuccess.
     */
    public void uploadDeviceInfo(Map<String, Object> params) {
        post("user/device-info", params, Object.class, true, LoginView::onLoginSuccess);
    }
}
