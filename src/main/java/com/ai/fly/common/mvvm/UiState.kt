package com.ai.fly.common.mvvm

/**
 * A screen's load, download or post state. status: 0 success, 1 loading or progress, 2 error,
 * 3 started, 4 cancelled. [data] carries the extra values the sender passes along, in order.
 */
class UiState(@JvmField val status: Int, @JvmField val msg: String? = null, vararg data: Any?) {
    @JvmField
    val data: Array<out Any?> = data

    @JvmField
    var error: Throwable? = null

    /** A fraction from 0 to 1. */
    @JvmField
    var progress: Float = 0f

    companion object {
        @JvmField
        val SUCCESS = UiState(0)

        @JvmField
        val LOADING = UiState(1)

        @JvmField
        val POSTING = UiState(3)

        @JvmField
        val CANCEL = UiState(4)

        @JvmStatic
        fun progress(progress: Float) = UiState(1).also { it.progress = progress }

        @JvmStatic
        fun success(msg: String?, vararg data: Any?) = UiState(0, msg, *data)

        @JvmStatic
        fun error(msg: String?) = UiState(2, msg)

        @JvmStatic
        fun error(error: Throwable?, vararg data: Any?) =
            UiState(2, error?.message, *data).also { it.error = error }
    }
}
