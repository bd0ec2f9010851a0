package com.taltarex.uniplugin.services

import android.os.HandlerThread

/**
 * 录音线程
 */
internal val mAudioRecordThreadProvider: () -> HandlerThread = {
    HandlerThread("AudioRecord")
}
