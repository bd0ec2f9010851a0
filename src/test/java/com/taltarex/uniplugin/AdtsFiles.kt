/*
 * Writes the given number of identical frames, each a fixed 7-byte header followed by 2048 zero
 * bytes. The file is frames × 2055 bytes, and empty for 0 frames.
 */
package com.taltarex.uniplugin

import java.io.File

/** An ADTS file as the device's pass-through AAC encoder writes it: 1024 16-bit samples a frame. */
fun writeAdts(file: File, frames: Int): File {
    val length = 7 + 2048
    // The shifts split the 2055-byte frame length, header included, over bytes four to six, where
    // it comes out as 0x41, 0x00 and 0xFF.
    val header = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (length shr 11)).toByte(),
        ((length and 0x7FF) shr 3).toByte(), (((length and 7) shl 5) + 0x1F).toByte(), 0xFC.toByte())
    file.outputStream().use { out -> repeat(frames) { out.write(header); out.write(ByteArray(2048)) } }
    return file
}
