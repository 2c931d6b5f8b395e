// Stand-in for the uni-app host SDK's WeChat callback activity (DCloud, not served): the WeChat
// stand-in answers in-process, so this screen has nothing to hand on and closes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
