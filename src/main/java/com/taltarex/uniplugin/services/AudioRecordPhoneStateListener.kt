package com.taltarex.uniplugin.services

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class AudioRecordPhoneStateListener(private val service: AudioRecordService) : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                // Nothing to resume unless a state was saved when the call went off-hook.
                val lastCommand = service.mRecordStateBeforePhoneCall ?: return
                // Command 10 is sent only for saved states 1 or 3; the saved state is cleared
                // either way, so a repeated idle event sends nothing.
                if (lastCommand == 1 || lastCommand == 3) {
                    service.mBinder.onCommandResult(10, true)
                }
                service.mRecordStateBeforePhoneCall = null
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                //打电话需要做的
                if (AudioRecordService.mCurCommand == 1 || AudioRecordService.mCurCommand == 3) {
                    service.mRecordStateBeforePhoneCall = AudioRecordService.mCurCommand
                    service.mBinder.onCommandResult(9, true)
                }
            }
        }
    }
}
