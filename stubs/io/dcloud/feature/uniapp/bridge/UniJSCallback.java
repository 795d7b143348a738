// Stand-in for DCloud's uni-app SDK (not served here): a callback into the page's JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    // The page's callback stays usable for later calls.
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
