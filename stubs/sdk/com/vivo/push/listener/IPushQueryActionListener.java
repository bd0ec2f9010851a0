/* Stand-in for the vivo push SDK (com.vivo.push, not served by any registry); it answers as on a device of another maker. */
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer errorCode);
}
