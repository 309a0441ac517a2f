/*
 * Robolectric tests for LyricParser.parseLyric. A roll-type 1 file gives timed lines, and a
 * roll-type 2 file gives lines of timed words. A missing file gives type 0 and no lines instead of
 * an exception.
 */
package com.yy.bi.videoeditor

import com.yy.bi.videoeditor.lrc.LyricParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricParserTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun rollLyricFileGivesTimedLines() {
        val lrc = tmp.newFile("song.lrc")
        // Lines sit between [ori:start] and [ori:end]. Times are minutes:seconds with an optional
        // fraction.
        lrc.writeText("[roll-type:1]\n[ori:start]\n[00:01.5]first line\n[01:05]second line\n[00:07.330]third\n[ori:end]\n")

        val info = LyricParser.parseLyric(lrc.absolutePath)

        assertEquals(1, info.type)
        assertEquals(listOf("first line", "second line", "third"), info.lyricList.map { it.lyric })
        // [00:01.5] becomes 1500 ms, [01:05] becomes 65000 ms and [00:07.330] becomes 7330 ms. The
        // lines stay in file order, not time order.
        assertEquals(listOf(1500L, 65000L, 7330L), info.lyricList.map { it.start })
        // A line's end is the next line's start.
        assertEquals(65000L, info.lyricList[0].end)
        // The info's start is the first line's start.
        assertEquals(1500, info.start)
    }

    @Test
    fun wordLyricGivesTimedWords() {
        val lrc = tmp.newFile("word.lrc")
        // Each <offset,duration> pair is in milliseconds from the line's [00:02.00] start.
        lrc.writeText("[roll-type:2]\n[ori:start]\n[00:02.00]<0,400>Hel<400,600>lo\n[ori:end]\n")

        val row = LyricParser.parseLyric(lrc.absolutePath).lyricList.single()

        assertEquals("Hello", row.lyric)
        // <0,400> gives 2000 to 2400, and <400,600> gives 2400 to 3000.
        assertEquals(listOf(2000L to 2400L, 2400L to 3000L), row.lyricWord.map { it.start to it.end })
        // The row ends where its last word ends.
        assertEquals(3000L, row.end)
    }

    @Test
    fun missingFileGivesNoLines() {
        val info = LyricParser.parseLyric(tmp.root.absolutePath + "/none.lrc")
        assertEquals(0, info.type)
        assertTrue(info.lyricList.isEmpty())
    }
}
