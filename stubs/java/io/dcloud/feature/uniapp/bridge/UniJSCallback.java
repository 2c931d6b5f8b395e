// Stand-in for the uni-app host SDK (DCloud, not served): a JS callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the JS side drops the callback afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
