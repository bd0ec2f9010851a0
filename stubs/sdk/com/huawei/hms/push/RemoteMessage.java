/* Stand-in for the Huawei push SDK (com.huawei.hms, not served by any registry); it answers as on a device of another maker. */
package com.huawei.hms.push;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> dataOfMap;

    public RemoteMessage(Map<String, String> dataOfMap) {
        this.dataOfMap = dataOfMap;
    }

    public Map<String, String> getDataOfMap() {
        return dataOfMap;
    }
}
