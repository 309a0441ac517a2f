/*
 * Robolectric test for LyricFixes.fixLyric. Only lines still sung at or after the clip start are
 * kept, their times are shifted to the clip, and their text is wrapped, all returned as a JSON
 * array.
 */
package effects

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricFixesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun linesFromTheClipStartAreKeptShiftedAndWrapped() {
        val lrc = tmp.newFile("song.lrc")
        lrc.writeText(
            "[roll-type:1]\n[ori:start]\n" +
                "[00:01.00]gone before the clip\n" +
                "[00:04.00]sung across the start\n" +
                "[00:08.50]last\n" +
                "[ori:end]\n"
        )

        // The times in the expected result are shifted by 5000 ms. Worked through: the line from
        // 1000 ms ends at 4000 ms, before 5000, so it is dropped. The line from 4000 to 8500
        // becomes 0 to 3500, starting at 0 rather than -1000. "last" at 8500 becomes 3500, with
        // end 0 because it is the last line.
        val fixed = LyricFixes.fixLyric(lrc.absolutePath, 5000, 10)

        assertEquals(
            """[{"start":0,"end":3500,"lyric":"sung\n across\n the start"},{"start":3500,"end":0,"lyric":"last"}]""",
            fixed
        )
    }
}
