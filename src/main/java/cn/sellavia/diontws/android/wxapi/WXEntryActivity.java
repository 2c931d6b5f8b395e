/*
 * Empty subclass that inherits all behavior from the DCloud Weixin OAuth callback activity.
 */
package cn.sellavia.diontws.android.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
