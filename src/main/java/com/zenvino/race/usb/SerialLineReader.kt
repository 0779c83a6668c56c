/*
 * Rebuilds text lines from byte chunks that may split a line anywhere, carrying the unfinished
 * line in buf across feed calls.
 */
package com.zenvino.race.usb

import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException

/** 累积字节 → 输出完整行（\n 分隔，去 \r）。 */
class SerialLineReader {
    private val buf = ByteArrayOutputStream()

    /** 灌入一段字节，返回其中抽出的所有完整行（UTF-8，不含换行符）。 */
    @Throws(UnsupportedEncodingException::class)
    fun feed(data: ByteArray, len: Int): List<String> {
        val out = ArrayList<String>()
        for (i in 0 until len) {
            val b = data[i]
            when (b) {
                NEWLINE -> {
                    // Blank lines are dropped, and CR is ignored anywhere, so \r\n ends a line
                    // just as \n does.
                    if (buf.size() > 0) out += buf.toString(Charsets.UTF_8.name())
                    buf.reset()
                }
                CR -> {}
                else -> {
                    buf.write(b.toInt())
                    // Past 8192 bytes the partial line is discarded, and collection restarts in
                    // the middle of that line.
                    if (buf.size() > MAX_LINE) buf.reset() // 防失控行
                }
            }
        }
        return out
    }

    companion object {
        private const val NEWLINE: Byte = 0x0A
        private const val CR: Byte = 0x0D
        private const val MAX_LINE = 8192
    }
}
