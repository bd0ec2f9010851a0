/* Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry); every platform answers as an app that is not installed. */
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }
}
