/*
 * Result callback for transcodeGif: success, or an error code with its message.
 */
package com.yy.bi.videoeditor.record

interface RecordCallback {

    fun onSuccess()

    fun onError(errorCode: Int, message: String)
}
