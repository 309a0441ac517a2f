/*
 * Reads a lyric text file line by line into a LyricInfo. A roll-type header picks line or word
 * mode, and only lines between the ori:start and ori:end markers become rows. Each row comes from
 * a bracketed timestamp and, in word mode, from <offset,duration> tags. After reading, line mode
 * gives each row the next row's start as its end, while word mode stores the gap between rows in
 * middle. The roll-type line must come before the lyric lines, because rows read while the type is
 * still 0 match neither mode and are dropped.
 */
package com.yy.bi.videoeditor.lrc

import android.text.TextUtils
import com.dralavo.log.Logger
import tv.athena.util.file.MimeTypes
import java.io.File

/**
 * 解析歌词信息
 */
object LyricParser {

    //[00:05.33]FUCK YOU !\r\n
    private val TIME_REGEX = "\\[\\d*:\\d*.\\d*]".toRegex()

    //<6780,550>Don't<6780,550> fuc<7220,402>king<7610,570> add<8180,390> me
    private val WORD_REGEX = "<\\d*,\\d*>".toRegex()

    /**
     * An empty path gives type 0 with no rows. If MimeTypes.isNonEmptyFile rejects the path, no lines
     * are read and the same empty result follows.
     */
    fun parseLyric(lyricPath: String): LyricInfo {
        if (TextUtils.isEmpty(lyricPath)) {
            Logger.d(LYRIC_TAG, "parseLyric error lyricPath:$lyricPath")
            return LyricInfo(0, arrayListOf())
        }

        Logger.i(LYRIC_TAG, "parseLyric $lyricPath")

        //所有歌词行
        val lyricRows = ArrayList<LyricInfo.LyricRow>()
        // Stays 0 until a roll-type line is seen; the result's type is this value.
        var type = 0
        //开始搜索歌词
        var lyricStart = false

        if (MimeTypes.isNonEmptyFile(lyricPath)) {
            File(lyricPath).forEachLine { line ->
                when {
                    // Header checks come first, so a line containing roll-type or a marker is
                    // never read as lyric text. A bad roll-type line throws here, outside the try
                    // below, and the whole parse fails.
                    line.contains("roll-type") -> type = parseRollType(line) //解析滚动类型
                    line.contains("ori:start") -> lyricStart = true //开始
                    line.contains("ori:end") -> lyricStart = false //结束
                    lyricStart -> {
                        if (line.isNotBlank()) {
                            // A malformed lyric line, with no timestamp or with a bad number, is
                            // logged and skipped, and reading goes on with the next line.
                            try {
                                when (type) {
                                    LYRIC_TYPE_ROLL -> {
                                        lyricRows.add(parseLyricLine(line))
                                    }
                                    LYRIC_TYPE_WORD -> lyricRows.add(parseWordLine(line))
                                }
                            } catch (e: Exception) {
                                Logger.e(LYRIC_TAG, "lyricPath ", e)
                            }
                        }
                    }
                }
            }
        }

        var lyricInfo = LyricInfo(type, lyricRows)

        // Line mode example: rows starting at 1000, 4000 and 7000 get ends 4000 and 7000, and the
        // last row keeps 0.
        when (type) {
            LyricInfo.LyricMarker.ROLL_TYPE -> {
                //补全lyric的结束时间
                for ((index, row) in lyricRows.withIndex()) {
                    if (index == 0) {
                        lyricInfo.start = row.start.toInt()
                    }

                    if (index < lyricRows.size - 1) {
                        row.end = lyricRows[index + 1].start
                    }
                }
            }
            LyricInfo.LyricMarker.WORD_TYPE -> {
                //计算logic行歌词之间的停顿间隔
                for ((index, row) in lyricRows.withIndex()) {
                    if (index == 0) {
                        lyricInfo.start = row.start.toInt()
                    }

                    if (index < lyricRows.size - 1) {
                        // Word mode example: a row ending at 8570 followed by one starting at 9000
                        // gets a middle of 430.
                        row.middle = (lyricRows[index + 1].start - row.end).toInt()
                    }

                    Logger.trace(LYRIC_TAG, "$index $row")
                }
            }
        }

        // Word mode takes the last row's end, or 0 with no rows. Other types set 0, and for line
        // mode the end setter then also writes 0 into the last row's end.
        lyricInfo.end = if (type == LyricInfo.LyricMarker.WORD_TYPE) (lyricRows.lastOrNull()?.end?.toInt() ?: 0) else 0
        return lyricInfo
    }

    /**
     * 行歌词
     */
    private fun parseLyricLine(line: String): LyricInfo.LyricRow {
        // first() throws when the line has no timestamp. The text is whatever follows the last
        // timestamp, so "[00:05.33]Hello" gives a row starting at 5330 with text Hello and end 0
        // until the post-pass fills it in.
        val start = parseTimestamp(TIME_REGEX.findAll(line).first().value)
        val lyric = line.split(TIME_REGEX).last()
        Logger.trace(LYRIC_TAG, "parseLyricLine $start, $lyric")
        return LyricInfo.LyricRow(start, 0, lyric)
    }


    /**
     * 字歌词
     */
    private fun parseWordLine(line: String): LyricInfo.LyricRow {
        val start = parseTimestamp(TIME_REGEX.findAll(line).first().value)
        val words = line.split(TIME_REGEX).last()
        val lyricRow = LyricInfo.LyricRow(start, 0, "")
        // Tag offsets are added to the line's own timestamp: with a line start of 1000, the tag
        // <6780,550> gives a word from 7780 to 8330.
        val matches = WORD_REGEX.findAll(words)
        for (match in matches) {
            val timing = parseWordTiming(match.value)
            val wordStart = start + timing[0] //字开始
            val wordEnd = wordStart + timing[1] //字高亮
            //<6780,550>Don't<6780,550> fuc<7220,402>king<7610,570> add<8180,390> me
            val word = words.substring(IntRange(match.range.last + 1, (match.next()?.range?.first
                    ?: words.length) - 1))
            // The word text runs from just after this tag to just before the next one, or to the
            // end of the line for the last tag, so spaces stay attached to the words.
            lyricRow.lyric += word
            lyricRow.lyricWord.add(LyricInfo.LyricWord(wordStart, wordEnd, word))

            //最后一个字没有结尾字符标识
            if (match.next() == null) {
                lyricRow.end = wordEnd
            }
        }
        Logger.trace(LYRIC_TAG, "parseLyricWord $lyricRow")
        return lyricRow
    }

    /**
     * 歌词滚动类型
     * [roll-type:x]
     * 1：逐行滚动
     * 2：逐字滚动
     */
    private fun parseRollType(line: String): Int {
        // "[roll-type:2]" loses its brackets and splits at the colon to give 2; a missing colon or
        // a non-number throws.
        return line
                .replace("[", "")
                .replace("]", "")
                .split(":")[1].toInt()
    }

    /**
     * 时间戳
     */
    fun parseTimestamp(line: String): Long {
        // "[00:05.33]" gives 0*60000 + 5*1000 + 330 = 5330 ms; the fraction is a decimal part of
        // a second, so ".5", ".33" and ".330" all read as written.
        val list = line.replace("[", "").replace("]", "").split(":")
        // A string with no colon, or with more than one, gives 0 instead of throwing.
        if (list.size != 2) {
            return 0
        }

        // TIME_REGEX allows empty digit runs, and an empty minute or second part makes toInt
        // throw; in the reading loop this drops that line.
        val min = list[0].toInt()
        val sed = list[1].split(".")

        // Without a dot, such as "[01:05]", there is no fraction: 65000.
        val s = sed[0].toInt()
        var ms = 0
        if (sed.size == 2) {
            ms = ("0." + sed[1]).toDouble().times(1000).toInt()
        }
        return (min * 60 * 1000 + s * 1000 + ms).toLong()
    }

    /**
     * 算子逐字歌词字间距
     */
    fun parseWordTiming(line: String): Array<Int> {
        // "<6780,550>" gives [6780, 550]: the word's offset from the line start and its highlight
        // length, both in ms.
        val list = line.replace("<", "").replace(">", "").split(",")
        return arrayOf(list[0].toInt(), list[1].toInt())
    }


    private const val LYRIC_TAG = "LyricParser"

    /**
     * Aliases of the LyricMarker values, so the reading loop and the post-pass test the same
     * numbers.
     */
    private const val LYRIC_TYPE_ROLL = LyricInfo.LyricMarker.ROLL_TYPE
    private const val LYRIC_TYPE_WORD = LyricInfo.LyricMarker.WORD_TYPE
}
