/* Stand-in for the WeWork open SDK (com.tencent.wework.api, not served by any registry); it answers as when the WeWork app is not installed. */
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPI {
    boolean registerApp(String scheme);

    /** True when WeWork took the message. */
    boolean sendMessage(BaseMessage message);
}
