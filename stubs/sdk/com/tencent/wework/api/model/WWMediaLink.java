/* Stand-in for the WeWork open SDK (com.tencent.wework.api, not served by any registry); it answers as when the WeWork app is not installed. */
package com.tencent.wework.api.model;

public class WWMediaLink extends BaseMessage {
    public String thumbUrl;
    public String webpageUrl;
    public String title;
    public String description;
}
