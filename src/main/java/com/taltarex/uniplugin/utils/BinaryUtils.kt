/*
 * Converts between primitive numbers and raw bytes with ByteBuffer, big-endian by default and
 * little-endian when the flag is set.
 */
package com.taltarex.uniplugin.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

object BinaryUtils {
    /**
     * Always returns 8 bytes; for value 1, big-endian gives 00..01 and little-endian gives 01
     * 00..00.
     */
    fun longToBinaryArray(value: Long, isLittleEndiant: Boolean): ByteArray {
        val buffer: ByteBuffer = ByteBuffer.allocate(8)
        // byte order must be set before writing to take effect
        if (isLittleEndiant) {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
        }
        buffer.putLong(value)
        val array: ByteArray = buffer.array()
        return array
    }

    /**
     * Like the long and int readers, reads only the leading bytes and ignores the rest; shorter
     * arrays return 0, which looks the same as an encoded zero. Example: [01, 02] gives 258
     * big-endian and 513 little-endian.
     */
    fun byteArrayToShort(data: ByteArray, isLittleEndiant: Boolean): Short {
        if (data.size >= 2) {
            val buffer: ByteBuffer = ByteBuffer.wrap(data, 0, 2)
            if (isLittleEndiant) {
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            }
            return buffer.getShort()
        }
        return 0
    }

    fun byteArrayToLong(data: ByteArray, isLittleEndiant: Boolean): Long {
        if (data.size >= 8) {
            val buffer: ByteBuffer = ByteBuffer.wrap(data, 0, 8)
            if (isLittleEndiant) {
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            }
            return buffer.getLong()
        }
        return 0L
    }

    fun byteArrayToInt(data: ByteArray, isLittleEndiant: Boolean): Int {
        if (data.size >= 4) {
            val buffer: ByteBuffer = ByteBuffer.wrap(data, 0, 4)
            if (isLittleEndiant) {
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            }
            return buffer.getInt()
        }
        return 0
    }
}
