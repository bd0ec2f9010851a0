/* Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry); every platform answers as an app that is not installed. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, WXWORK
}
