package com.yy.bi.videoeditor.record

/** Where the effect recorder is; stored in EffectRecordData by ordinal. */
enum class RecordState {
    NONE, RECORDING, FINISH;

    companion object {
        @JvmStatic
        fun fromValue(value: Int): RecordState = values().getOrElse(value) { NONE }
    }
}
