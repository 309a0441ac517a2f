package com.yy.bi.videoeditor.mediapicker

import android.content.Intent
import androidx.fragment.app.Fragment

/** The app's picker and cropper screens, as the editor's input components start and read them. */
interface IMediaPicker {
    /** One file with one of the extensions; a video may be at most maxLength ms. */
    fun justSingleMediaPickerForResult(host: Fragment, requestCode: Int, extensions: Array<String>, maxLength: Int)

    fun parseImageResults(requestCode: Int, resultCode: Int, data: Intent?): List<UriResource>?

    /** Crops a clip of minLength..maxLength ms at width x height from the video into outputPath. */
    fun startVideoCropperForResult(
        host: Fragment, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
        width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int
    )

    fun parseVideoCropResult(requestCode: Int, resultCode: Int, data: Intent?): VideoCropResult?

    class VideoCropResult(val outputPath: String?)
}
