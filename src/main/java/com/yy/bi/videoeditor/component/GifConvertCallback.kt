/*
 * Relays events from the handler's converter: on end or on error it posts to the main thread,
 * releases and clears handler.converter, and then either finishes the camera input or reports a
 * failure to the listener. All three lateinit fields must be set before any event arrives.
 */
package com.yy.bi.videoeditor.component

import com.ycloud.api.process.MediaProcessListener
import com.yy.bi.videoeditor.VideoEditException

class GifConvertCallback : MediaProcessListener {
    lateinit var listener: InputCallback
    lateinit var component: InputOpenCameraComponent
    lateinit var handler: InputOpenCameraHandler

    override fun onProgress(progress: Float) {

    }

    override fun onEnd() {
        handler.mainHandler.post {
            handler.converter?.release()
            handler.converter = null
            handler.finish(component,listener)
        }
    }

    override fun onExtraInfo(i: Int, errMsg: String) {

    }

    override fun onError(code: Int, s: String) {
        handler.mainHandler.post {
            // The error detail reads the converter's error info before the release below clears
            // the converter.
            listener.onFail(component, VideoEditException(
                "视频转gif失败($code),$s",
                "failed to convert image to video:${handler.converter?.getErrorInfo()}"
            ))
            handler.converter?.release()
            handler.converter = null
        }
    }
}
