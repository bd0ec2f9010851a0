/* Stand-in for the WeWork open SDK (com.tencent.wework.api, not served by any registry); it answers as when the WeWork app is not installed. */
package com.tencent.wework.api.model;

public abstract class BaseMessage {
    public String appPkg;
    public String appName;
    public String appId;
    public String agentId;
}
