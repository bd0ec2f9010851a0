/* Stand-in for the OPPO (HeyTap) push SDK (com.heytap.msp.push, not served by any registry); it answers as on a device of another maker. */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId, String packageName, String extra);

    void onUnRegister(int responseCode, String registerId, String packageName);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String pushTime);

    void onError(int responseCode, String message, String packageName, String extra);
}
