/* Stand-in for the Huawei push SDK (com.huawei.hms, not served by any registry); it answers as on a device of another maker. */
package com.huawei.hms.utils;

public class Util {
    /** Not an EMUI device. */
    public static boolean isEMUI() {
        return false;
    }
}
