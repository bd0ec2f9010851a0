/* Stand-in for the vivo push SDK (com.vivo.push, not served by any registry); it answers as on a device of another maker. */
package com.vivo.push.model;

import java.util.Map;

public class UPSNotificationMessage {
    private final Map<String, String> params;

    public UPSNotificationMessage(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
