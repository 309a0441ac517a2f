package com.yy.bi.videoeditor.mediapicker

import android.content.Intent
import androidx.fragment.app.Fragment

/** The app's picker and cropper screens, as the editor's input components start and read them. */
interface IMediaPicker {
    /** One file with one of the extensions; a video may be at most maxLength ms. */
    fun justSingleMediaPickerForResult(host: Fragment, requestCode: Int, extensions: Array<String>, maxLength: Int)

    fun parseImageResults(requestCode: Int, resultCode: Int, data: Intent?): List<UriResource>?

    /** One image (or several when multi), with the tips image, the third-party-avatar option and whether each slot needs a face. */
    fun startImagePickerForResult(
        host: Fragment, type: Int, requestCode: Int, multi: Boolean, tipsUrl: String?, thirdAvatar: Boolean, faceFlags: List<Boolean>
    )

    /** One item of mediaType, for segment inputs. */
    fun startImagePickerForResult(host: Fragment, type: Int, mediaType: Int, tipsUrl: String?, requestCode: Int, faceFlags: List<Boolean>)

    fun parseImageResult(requestCode: Int, resultCode: Int, data: Intent?): UriResource? =
        parseImageResults(requestCode, resultCode, data)?.firstOrNull()

    /**
     * Videos (at most maxLength ms) and images with the extensions: min..max items of up to
     * selectMax, all required when mustAll, the already selected paths and one crop option per slot.
     */
    fun startMediaPickerForResult(
        host: Fragment, maxLength: Int, selectMax: Int, extensions: Array<String>, type: Int, requestCode: Int,
        multi: Boolean, mustAll: Boolean, min: Int, max: Int, selected: ArrayList<String>, cropOptions: ArrayList<MediaCropOption>?
    )

    /** One file of up to maxLength ms with one of the extensions (several when multi). */
    fun startMediaPickerForResult(host: Fragment, maxLength: Int, extensions: Array<String>, type: Int, requestCode: Int, multi: Boolean) =
        startMediaPickerForResult(host, maxLength, 1, extensions, type, requestCode, multi, false, 1, 1, arrayListOf(), null)

    /**
     * Several images of up to max items (min..max, all required when mustAll), with the already
     * selected paths, one crop option per slot and whether each slot needs a face.
     */
    fun startImagePickerForResult(
        host: Fragment, type: Int, requestCode: Int, multi: Boolean, mustAll: Boolean, min: Int, max: Int,
        selected: ArrayList<String>, cropOptions: ArrayList<MediaCropOption>?, faceFlags: List<Boolean>
    )

    /** The path of the one picked file. */
    fun parseMediaResult(requestCode: Int, resultCode: Int, data: Intent?): String? =
        parseImageResults(requestCode, resultCode, data)?.firstOrNull()?.uri?.path

    /** Crops a clip of minLength..maxLength ms at width x height from the video into outputPath. */
    fun startVideoCropperForResult(
        host: Fragment, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
        width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int
    )

    /** The same, answering the activity's onActivityResult. */
    fun startVideoCropperForResult(
        host: android.app.Activity, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
        width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int
    )

    fun parseVideoCropResult(requestCode: Int, resultCode: Int, data: Intent?): VideoCropResult?

    class VideoCropResult(val outputPath: String?)

    /** One music file with one of the extensions, clipped to at most maxLength ms. */
    fun startMusicPickerForResult(host: Fragment, maxLength: Long, extensions: Array<String>, requestCode: Int)

    fun parseMusicResult(requestCode: Int, resultCode: Int, data: Intent?): MusicBean?
}
