package cn.sellavia.hxtws.ui;

import android.app.Application;

import com.sandy.guoguo.babylib.http.HttpManager;

import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.TokenStore;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import hearing.device.sdk.util.Preferences;
import lib.wechat.open.sdk.WeChatApi;

public class MyApp extends Application {
    public static MyApp instance;
    public WeChatApi weChatApi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HttpManager.getInstance().setBaseUrl(getString(R.string.server_url));
        HttpManager.getInstance().setToken(TokenStore.getToken());
        // WeChat answers a sign-in with its user and the request's state, which names the screen.
        weChatApi = new WeChatApi();
        weChatApi.setListener((user, state) -> {
            if ("ha_wx_login".equals(state)) {
                handOn("cn.sellavia.hxtws.ui.user.LoginActivity", "submitWechatUserInfo", user);
            } else if ("ha_wx_binding".equals(state)) {
                handOn("cn.sellavia.hxtws.ui.user.ProfileEditActivity", "sendWeChatUser", user);
            }
        });
    }

    /**
     * Hands the WeChat user to the screen's live instance, if any. By name while those screens are
     * not yet built; once they are: LoginActivity.instance.submitWechatUserInfo(user) and
     * ProfileEditActivity.instance.sendWeChatUser(user).
     */
    private static void handOn(String screen, String method, Object user) {
        try {
            Class<?> c = Class.forName(screen);
            Object live = c.getField("instance").get(null);
            if (live != null) {
                c.getMethod(method, user.getClass()).invoke(live, user);
            }
        } catch (ReflectiveOperationException e) {
            ToastUtil.log("WeChat sign-in not handed on: %s", e);
        }
    }

    /** The signed-in user, the one object Preferences keeps. */
    public MdlUserInfo getUserInfo() {
        return Preferences.getUserInfo();
    }

    public void setUserInfo(MdlUserInfo u) {
        Preferences.saveUserInfo(u);
    }
}
