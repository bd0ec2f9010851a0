/* Stand-in for the uni-app runtime's callback into a page (io.dcloud, not served by any registry). */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the page drops the callback afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
