/*
 * Holds the input paths, the clip points and the decoding and audio flags for a clipping job. The
 * nested Builder keeps mutable copies of the same four values, each setter returns the builder so
 * calls can chain, and build() passes the current values into a new ClipConfig.
 */
package com.yy.bi.videoeditor.cropper

class ClipConfig(
        val inputList: List<String>,
        val clipList: List<Long>,
        val enableDecorder: Boolean,
        val removeAudio: Boolean
) {
    class Builder(
            private var inputList: List<String>,
            private var clipList: List<Long>,
            private var enableDecorder: Boolean,
            private var removeAudio: Boolean
    ) {
        /**
         * The no-argument form starts with empty lists, decoding enabled and audio kept.
         */
        constructor() : this(ArrayList<String>(), ArrayList<Long>(), true, false)

        /**
         * The lists are handed over as they are, so later changes to a mutable list passed in also
         * show in the built config.
         */
        fun build() = ClipConfig(inputList, clipList, enableDecorder, removeAudio)

        fun setClipList(clipList: List<Long>): Builder {
            this.clipList = clipList
            return this
        }

        fun setEnableDecoder(enableDecorder: Boolean): Builder {
            this.enableDecorder = enableDecorder
            return this
        }

        fun setInputList(inputList: List<String>): Builder {
            this.inputList = inputList
            return this
        }

        fun setRemoveAudio(removeAudio: Boolean): Builder {
            this.removeAudio = removeAudio
            return this
        }
    }


}
