/* Stand-in for the WeWork open SDK (com.tencent.wework.api, not served by any registry); it answers as when the WeWork app is not installed. */
package com.tencent.wework.api;

import android.content.Context;

public class WWAPIFactory {
    public static IWWAPI createWWAPI(Context context) {
        return new IWWAPI() {
            @Override
            public boolean registerApp(String scheme) {
                return false;
            }

            @Override
            public boolean sendMessage(com.tencent.wework.api.model.BaseMessage message) {
                return false;
            }
        };
    }
}
