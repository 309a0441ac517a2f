/*
 * Holds a parsed lyric: its type, one of the LyricMarker values, the ordered rows, and overall
 * start and end times. Each row carries its own times and text, and word-type rows also hold
 * per-word timings. Setting end on a line-type lyric also writes that value into the last row's
 * end. This is because line rows otherwise get their end only from the next row's start.
 */
package com.yy.bi.videoeditor.lrc

class LyricInfo(
        val type: Int,
        val lyricList: ArrayList<LyricRow>
) {

    var start: Int = 0
        set(value) {
            field = value
        }

    var end: Int = 0
        set(value) {
            field = value
            // Only ROLL_TYPE does this copy, and an empty row list is left alone.
            if (type == LyricMarker.ROLL_TYPE && lyricList.isNotEmpty()) {
                lyricList.last().end = value.toLong()
            }
        }

    override fun toString(): String {
        return "LyricInfo(type=$type, lyricList=$lyricList)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LyricInfo) return false

        // start and end are left out of equality and hashing, so two lyrics with the same rows but
        // different bounds are equal.
        return type == other.type &&
                lyricList == other.lyricList
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + lyricList.hashCode()
        return result
    }


    class LyricRow(
            val start: Long,
            var end: Long,
            var lyric: String
    ) {
        /**
         * Gap in ms from this row's end to the next row's start, set by the parser for word-type
         * lyrics; it stays 0 for the last row.
         */
        var middle: Int = 0
        var shownMiddle: Boolean = false
        var offset: Float = -1f
        val lyricWord = ArrayList<LyricWord>()

        override fun toString(): String {
            return "LyricRow(start=$start, end=$end, lyric='$lyric', middle=$middle, shownMiddle=$shownMiddle, offset=$offset, lyricWord=$lyricWord)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LyricRow) return false

            // Only start, end and lyric count; middle, the display fields, offset and the word
            // list are ignored, matching hashCode.
            return start == other.start &&
                    end == other.end &&
                    lyric == other.lyric
        }

        override fun hashCode(): Int {
            var result = start.hashCode()
            result = 31 * result + end.hashCode()
            result = 31 * result + lyric.hashCode()
            return result
        }
    }

    class LyricWord(
            val start: Long,
            val end: Long,
            val word: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LyricWord) return false

            return start == other.start &&
                    end == other.end &&
                    word == other.word
        }

        override fun hashCode(): Int {
            var result = start.hashCode()
            result = 31 * result + end.hashCode()
            result = 31 * result + word.hashCode()
            return result
        }

        override fun toString(): String {
            return "LyricWord(start=$start, end=$end, word=$word)"
        }
    }

    /**
     * SOURCE retention keeps the annotation out of compiled classes, so it serves only as a holder
     * for the two type constants.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class LyricMarker {
        companion object {
            /**
             * These numbers are the ones read from the roll-type header line.
             */
            const val ROLL_TYPE = 1 //逐行演唱
            const val WORD_TYPE = 2 //逐字演唱
        }
    }

    companion object {
    }
}
