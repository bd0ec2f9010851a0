/*
 * Adapts TelephonyCallback, available from API level 31, to the service's phone-state listener, so
 * both call-state APIs share one off-hook and idle handler.
 */
package com.taltarex.uniplugin.services

import android.os.Build
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.S)
class AudioRecordTelephonyCallback(service: AudioRecordService) : TelephonyCallback(),
    TelephonyCallback.CallStateListener {

    private val mService = service
    override fun onCallStateChanged(state: Int) {
        this.mService.mPhoneStateListener.onCallStateChanged(state, "")
    }
}
