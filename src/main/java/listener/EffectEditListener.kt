package listener

import java.io.File

/** What an effect-video export tells its caller, on the main thread. */
interface EffectEditListener {
    fun onPreExport()

    /** Whole percent. */
    fun onProgress(progress: Int)

    fun onCancelExport()

    fun onError(code: Int, reason: String)

    fun onSuccess(file: File)
}
