package effects

import com.yy.bi.videoeditor.lrc.LyricParser
import com.yy.bi.videoeditor.utils.TextWrapUtils
import org.json.JSONArray
import org.json.JSONObject

/** Fits a song's lyrics to the clip of it that a template plays. */
object LyricFixes {

    /**
     * Reads the LRC file at [lrcPath] and returns its lines that are still sung at or after
     * [clipStartTime] ms, with their times shifted so the clip starts at 0 and their text wrapped
     * at [autoWrapLength] (0: no wrap), as a JSON array of {"start","end","lyric"} (ms). A line
     * that began before the clip starts at 0; the last line of a line-by-line lyric has end 0.
     */
    @JvmStatic
    fun fixLyric(lrcPath: String, clipStartTime: Long, autoWrapLength: Int): String {
        val rows = JSONArray()
        for (row in LyricParser.parseLyric(lrcPath).lyricList) {
            if (row.end in 1..clipStartTime) continue
            rows.put(JSONObject().apply {
                put("start", maxOf(0L, row.start - clipStartTime))
                put("end", if (row.end > 0) row.end - clipStartTime else 0L)
                put("lyric", TextWrapUtils.wrapText(row.lyric, autoWrapLength))
            })
        }
        return rows.toString()
    }
}
