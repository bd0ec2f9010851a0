/* Stand-in for the Huawei push SDK (com.huawei.hms, not served by any registry); it answers as on a device of another maker. */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** No HMS core here: no token can be had. */
    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS core not available");
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS core not available");
    }
}
