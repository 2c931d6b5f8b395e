// Stand-in for the WeChat open SDK (not served): a sign-in request; WeChat echoes state back.
package lib.wechat.open.sdk.auth;

public class WeChatAuthRequest {
    public String scope;
    public String state;
}
