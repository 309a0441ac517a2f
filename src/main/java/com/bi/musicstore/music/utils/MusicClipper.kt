package com.bi.musicstore.music.utils

import java.io.File
import java.io.IOException

/**
 * Cuts a clip out of an MP3 or ADTS-AAC song frame by frame (no re-encoding): the frames from
 * startMs for lengthMs, the song played loopCount times first when it is shorter. Other formats
 * are not cut.
 */
object MusicClipper {
    private val MP3_KBPS_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val MP3_KBPS_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    private val MP3_RATES = arrayOf(intArrayOf(11025, 12000, 8000), intArrayOf(0, 0, 0), intArrayOf(22050, 24000, 16000), intArrayOf(44100, 48000, 32000))
    private val AAC_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /** True when [dst] now holds the clip. */
    fun clip(src: File, startMs: Long, lengthMs: Long, loopCount: Int, dst: File): Boolean {
        val bytes = try { src.readBytes() } catch (e: IOException) { return false }
        var pos = 0
        // An ID3v2 tag before the frames: its size is four 7-bit bytes
        if (bytes.size > 10 && bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) {
            pos = 10 + ((bytes[6].toInt() and 0x7f) shl 21 or (bytes[7].toInt() and 0x7f shl 14) or
                (bytes[8].toInt() and 0x7f shl 7) or (bytes[9].toInt() and 0x7f))
        }
        // Each frame: offset, size and length in microseconds
        val frames = ArrayList<Triple<Int, Int, Long>>()
        while (pos + 7 <= bytes.size) {
            val frame = frameAt(bytes, pos) ?: break
            if (pos + frame.first > bytes.size) break
            frames.add(Triple(pos, frame.first, frame.second))
            pos += frame.first
        }
        if (frames.isEmpty()) return false
        val startUs = startMs * 1000
        val endUs = startUs + lengthMs * 1000
        var timeUs = 0L
        dst.outputStream().buffered().use { out ->
            repeat(maxOf(1, loopCount)) {
                for ((offset, size, us) in frames) {
                    if (timeUs >= endUs) return@use
                    if (timeUs >= startUs) out.write(bytes, offset, size)
                    timeUs += us
                }
            }
        }
        return true
    }

    /** The frame starting at [pos]: its size in bytes and length in microseconds, or null. */
    private fun frameAt(b: ByteArray, pos: Int): Pair<Int, Long>? {
        val h1 = b[pos + 1].toInt() and 0xff
        val h2 = b[pos + 2].toInt() and 0xff
        if (b[pos].toInt() and 0xff != 0xff || h1 and 0xe0 != 0xe0) return null
        if (h1 and 0xf6 == 0xf0) {
            // ADTS: 1024 samples a frame, 13-bit frame length
            val rate = AAC_RATES.getOrNull(h2 shr 2 and 0x0f) ?: return null
            val size = (b[pos + 3].toInt() and 0x03 shl 11) or (b[pos + 4].toInt() and 0xff shl 3) or (b[pos + 5].toInt() and 0xff shr 5)
            return if (size > 7) Pair(size, 1024L * 1_000_000 / rate) else null
        }
        val version = h1 shr 3 and 0x03
        if (h1 shr 1 and 0x03 != 1 || version == 1) return null // MPEG audio layer III only
        val kbps = (if (version == 3) MP3_KBPS_V1 else MP3_KBPS_V2).getOrNull(h2 shr 4) ?: return null
        val rate = MP3_RATES[version].getOrNull(h2 shr 2 and 0x03) ?: return null
        if (kbps == 0 || rate == 0) return null
        val samples = if (version == 3) 1152 else 576
        val size = samples / 8 * kbps * 1000 / rate + (h2 shr 1 and 0x01)
        return Pair(size, samples * 1_000_000L / rate)
    }
}
