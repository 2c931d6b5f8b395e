/*
 * Starts the app: it stores the instance that the static helpers read, points the HTTP client at
 * the server with the saved token, and routes WeChat sign-in results by their state to the open
 * login or profile-edit screen. The signed-in user is read and written through Preferences.
 */
package cn.sellavia.hxtws.ui;

import android.app.Application;

import com.sandy.guoguo.babylib.http.HttpManager;

import base.android.app.common.utils.TokenStore;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.user.LoginActivity;
import cn.sellavia.hxtws.ui.user.ProfileEditActivity;
import hearing.device.sdk.util.Preferences;
import lib.wechat.open.sdk.WeChatApi;

public class MyApp extends Application {
    public static MyApp instance;
    public WeChatApi weChatApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so that ResUtil, ToastUtil and StringUtils can reach resources during
        // the rest of startup.
        instance = this;
        HttpManager.getInstance().setBaseUrl(getString(R.string.server_url));
        // A token saved by an earlier sign-in is reused; with none saved, it is "".
        HttpManager.getInstance().setToken(TokenStore.getToken());
        // WeChat answers a sign-in with its user and the request's state, which names the screen.
        weChatApi = new WeChatApi();
        weChatApi.setListener((user, state) -> {
            if ("ha_wx_login".equals(state)) {
                // If that screen is not open, the result is dropped.
                if (LoginActivity.instance != null) LoginActivity.instance.submitWechatUserInfo(user);
            } else if ("ha_wx_binding".equals(state)) {
                if (ProfileEditActivity.instance != null) ProfileEditActivity.instance.sendWeChatUser(user);
            }
        });
    }

    /** The signed-in user, the one object Preferences keeps. */
    public MdlUserInfo getUserInfo() {
        return Preferences.getUserInfo();
    }

    public void setUserInfo(MdlUserInfo userInfo) {
        Preferences.saveUserInfo(userInfo);
    }
}
