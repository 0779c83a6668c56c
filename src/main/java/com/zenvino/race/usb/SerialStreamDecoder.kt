/*
 * Separates one serial byte stream into UTF-8 text lines and binary dump frames, returned as Items
 * in arrival order. The partial line, frame buffer, framePos and expectedFrameLen persist across
 * feed calls, so either kind may be split over chunks. A zero byte outside a frame switches to
 * frame mode, and the remaining magic bytes are checked as they arrive. Bytes 6..7 then fix the
 * total length, and parseFrame turns the complete frame into a Dump or a Corrupt.
 */
package com.zenvino.race.usb

import com.zenvino.race.dataplane.DumpWireChunk
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

/**
 * Server serial stream decoder: splits the byte stream into text lines and
 * binary dump frames (v2 type=1).
 */
class SerialStreamDecoder {
    sealed interface Item {
        data class Line(val value: String) : Item
        data class Dump(val chunk: DumpWireChunk) : Item
        data class Corrupt(val reason: String) : Item
    }

    private val line = ByteArrayOutputStream()
    private val frame = ByteArray(MAX_FRAME)
    /**
     * 0 means text mode; otherwise this is the count of frame bytes stored so far.
     */
    private var framePos = 0
    /**
     * Stays 0 until the 8-byte length prefix has arrived.
     */
    private var expectedFrameLen = 0

    fun feed(data: ByteArray, len: Int): List<Item> {
        val out = ArrayList<Item>()
        // Clamped so that a negative or oversized len never indexes past data.
        val n = len.coerceIn(0, data.size)
        for (i in 0 until n) {
            val b = data[i].toInt() and 0xff
            if (framePos == 0) {
                if (b == MAGIC[0]) {
                    // An unfinished text line is discarded when a frame begins.
                    line.reset()
                    frame[0] = b.toByte()
                    framePos = 1
                    continue
                }
                when (b) {
                    NEWLINE -> {
                        if (line.size() > 0) out += Item.Line(line.toString(Charsets.UTF_8.name()))
                        line.reset()
                    }
                    CR -> {}
                    else -> {
                        line.write(b)
                        if (line.size() > MAX_LINE) line.reset()
                    }
                }
                continue
            }

            frame[framePos++] = b.toByte()
            if (framePos <= MAGIC.size && b != MAGIC[framePos - 1]) {
                out += Item.Corrupt("bad binary magic")
                // A mismatching byte that is itself zero may start the next frame. For 00 00 ff,
                // the second 00 fails the 0xff check but is kept as the first byte of a new frame.
                resetFrame(restartWithZero = b == MAGIC[0])
                continue
            }
            if (framePos == LENGTH_PREFIX_SIZE) {
                expectedFrameLen = u16(frame, FRAME_LEN_OFFSET)
                // The length must lie within 64..256; an out-of-range value drops the frame at
                // once instead of buffering up to it.
                if (expectedFrameLen !in MIN_FRAME..MAX_FRAME) {
                    out += Item.Corrupt("invalid binary frame length $expectedFrameLen")
                    resetFrame()
                    continue
                }
            }
            // Emits when the byte count reaches the declared length, for example at the 192nd byte
            // of a 192-byte frame.
            if (expectedFrameLen > 0 && framePos == expectedFrameLen) {
                out += parseFrame(frame, expectedFrameLen)
                resetFrame()
            } else if (framePos >= MAX_FRAME) {
                out += Item.Corrupt("binary frame overflow")
                resetFrame()
            }
        }
        return out
    }

    private fun resetFrame(restartWithZero: Boolean = false) {
        framePos = 0
        expectedFrameLen = 0
        if (restartWithZero) {
            framePos = 1
            frame[0] = MAGIC[0].toByte()
        }
    }

    /**
     * Layout (little-endian): magic 0..3, version 4, type 5, frame length 6..7, tagId 8,
     * flags 9 (bit 0 = last), dumpId 10..11, totalRecords 12..15, firstOffset 16..19,
     * nextOffset 20..23, seq 24..27, recordCount 28..29, payload length 30..31, payload from 32,
     * then zero padding, then CRC32 in the last 4 bytes.
     */
    private fun parseFrame(bytes: ByteArray, len: Int): Item {
        val version = bytes[4].toInt() and 0xff
        val type = bytes[5].toInt() and 0xff
        if (version != VERSION || type != TYPE_DUMP_CHUNK) {
            return Item.Corrupt("unsupported binary frame v=$version type=$type")
        }
        val payloadLen = u16(bytes, PAYLOAD_LEN_OFFSET)
        val signedLen = HEADER_SIZE + payloadLen + CRC_SIZE
        // Frames are padded to whole 64-byte USB packets. payloadLen 100 gives signedLen 136, so
        // only len 192 passes; len 256 would leave 120 bytes of padding, at least a full packet,
        // and is rejected.
        if (payloadLen > MAX_PAYLOAD || signedLen > len || len - signedLen >= USB_PACKET_SIZE || len % USB_PACKET_SIZE != 0) {
            return Item.Corrupt("binary payload length mismatch: $payloadLen/$len")
        }
        for (i in HEADER_SIZE + payloadLen until len - CRC_SIZE) {
            if (bytes[i].toInt() != 0) return Item.Corrupt("non-zero binary padding")
        }
        val crc = CRC32()
        // The CRC covers version through padding, excluding the magic and the CRC itself.
        crc.update(bytes, MAGIC.size, len - MAGIC.size - CRC_SIZE)
        val wireCrc = u32(bytes, len - CRC_SIZE)
        if (crc.value != wireCrc) return Item.Corrupt("binary CRC mismatch")

        val flags = bytes[9].toInt() and 0xff
        // The payload is copied because frame is overwritten by the next frame.
        return Item.Dump(
            DumpWireChunk(
                tagId = bytes[8].toInt() and 0xff,
                dumpId = u16(bytes, 10),
                seq = u32(bytes, 24),
                firstOffset = u32(bytes, 16),
                nextOffset = u32(bytes, 20),
                totalRecords = u32(bytes, 12),
                last = (flags and 0x01) != 0,
                recordCount = u16(bytes, 28),
                payload = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + payloadLen),
            ),
        )
    }

    companion object {
        private const val NEWLINE = '\n'.code
        private const val CR = '\r'.code
        private const val MAX_LINE = 8192
        private const val MAX_FRAME = 256
        private const val MAX_PAYLOAD = 220
        private const val VERSION = 2
        private const val TYPE_DUMP_CHUNK = 1
        private const val MIN_FRAME = 64
        private const val LENGTH_PREFIX_SIZE = 8
        private const val USB_PACKET_SIZE = 64
        private const val FRAME_LEN_OFFSET = 6
        private const val PAYLOAD_LEN_OFFSET = 30
        private const val HEADER_SIZE = 32
        private const val CRC_SIZE = 4
        private val MAGIC = intArrayOf(0, 0xff, 0x48, 0x4b)

        /**
         * Little-endian: bytes C0 00 read as 192.
         */
        private fun u16(b: ByteArray, off: Int): Int =
            (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8)

        /**
         * Returned as Long so that values at or above 2^31 stay non-negative and compare directly
         * with CRC32.value.
         */
        private fun u32(b: ByteArray, off: Int): Long =
            (b[off].toLong() and 0xffL) or
                ((b[off + 1].toLong() and 0xffL) shl 8) or
                ((b[off + 2].toLong() and 0xffL) shl 16) or
                ((b[off + 3].toLong() and 0xffL) shl 24)
    }
}
