/* Stand-in for the Huawei push SDK (com.huawei.hms, not served by any registry); it answers as on a device of another maker. */
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
