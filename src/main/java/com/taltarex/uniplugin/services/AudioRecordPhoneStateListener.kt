/*
 * Turns phone call-state changes into record commands reported back through the service binder.
 * When a call goes off-hook while mCurCommand is a recording start or resume, that command is
 * saved in the service's mRecordStateBeforePhoneCall and an off-hook result is reported. When the
 * line returns to idle, a saved start or resume triggers a phone-end result.
 */
package com.taltarex.uniplugin.services

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class AudioRecordPhoneStateListener(private val service: AudioRecordService) : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                // If nothing was saved, for example because no recording was running when the call
                // began, an idle event returns without reporting anything.
                val lastCommand = service.mRecordStateBeforePhoneCall ?: return
                // COMMAND_RECORD_ON_PHONE_END is sent only for a saved start or resume; the saved
                // state is cleared either way, so a repeated idle event sends nothing.
                if (lastCommand == AudioRecordService.COMMAND_START_AUDIO_RECORD || lastCommand == AudioRecordService.COMMAND_RESUME_AUDIO_RECORD) {
                    service.mBinder.onCommandResult(AudioRecordService.COMMAND_RECORD_ON_PHONE_END, true)
                }
                service.mRecordStateBeforePhoneCall = null
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                //打电话需要做的
                if (AudioRecordService.mCurCommand == AudioRecordService.COMMAND_START_AUDIO_RECORD || AudioRecordService.mCurCommand == AudioRecordService.COMMAND_RESUME_AUDIO_RECORD) {
                    service.mRecordStateBeforePhoneCall = AudioRecordService.mCurCommand
                    service.mBinder.onCommandResult(AudioRecordService.COMMAND_RECORD_ON_PHONE_OFFHOOK, true)
                }
            }
        }
    }
}
