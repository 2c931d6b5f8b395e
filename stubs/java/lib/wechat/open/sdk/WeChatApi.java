// Stand-in for the WeChat open SDK (not served): plays the WeChat app. Each request is answered on
// the main thread with this install's WeChat user (ids made once per api object) and the request's
// state, to the listener the app registers.
package lib.wechat.open.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.UUID;

import cn.sellavia.diontws.android.wxapi.entity.VOWeChatUserInfoBean;
import lib.wechat.open.sdk.auth.WeChatAuthRequest;

public class WeChatApi {
    public interface Listener {
        void onSignedIn(VOWeChatUserInfoBean user, String state);
    }

    private final VOWeChatUserInfoBean user = new VOWeChatUserInfoBean();
    private Listener listener;

    public WeChatApi() {
        String openid = UUID.randomUUID().toString().replace("-", "");
        user.setOpenid(openid);
        user.setUnionid(UUID.randomUUID().toString().replace("-", ""));
        user.setNickname("WeChat " + openid.substring(0, 6));
        user.setCountry(Locale.getDefault().getCountry());
        user.setProvince("");
        user.setCity("");
        user.setHeadimgurl("");
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isWeChatInstalled() {
        return true;
    }

    public boolean sendRequest(WeChatAuthRequest request) {
        final String state = request.state;
        return new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSignedIn(user, state);
            }
        });
    }
}
