/*
 * Every picker entry point funnels into pick, which opens the system content chooser with MIME
 * filters. parseImageResults copies each returned URI into cache/picked and classifies it by the
 * copy's extension. For cropping, crop runs a transcoder and posts the answer to the main thread.
 * The parse methods then read the outcome back from intent extras.
 */
package com.ai.fly.mediapicker

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import com.bi.musicstore.music.MSLaunchOption
import com.bi.musicstore.music.ui.MSBaseActivity
import com.ycloud.api.process.MediaProcessListener
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.bi.videoeditor.mediapicker.MediaCropOption
import com.yy.bi.videoeditor.mediapicker.MusicBean
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.util.MediaTranscoder
import tv.athena.util.RuntimeInfo
import java.io.File
import java.net.URLConnection

/**
 * The app's media picker: the system's content picker for the wanted MIME types; what is picked is
 * copied into the app's cache and handed back as files; music comes from the music store's local
 * music screen. The video cropper hands the whole video through the processing SDK's transcoder (start
 * time, length and size are not applied) and answers the host as an activity result.
 */
class MediaPickerImpl : IMediaPicker {

    /**
     * Extensions are turned into MIME types by mimeTypes, and only one item may be chosen.
     */
    override fun justSingleMediaPickerForResult(host: Fragment, requestCode: Int, extensions: Array<String>, maxLength: Int) =
        pick(host, requestCode, mimeTypes(extensions), false)

    /**
     * Images only; the user may choose one or several, as multi says.
     */
    override fun startImagePickerForResult(
        host: Fragment, type: Int, requestCode: Int, multi: Boolean, tipsUrl: String?, thirdAvatar: Boolean, faceFlags: List<Boolean>
    ) = pick(host, requestCode, arrayOf(IMAGE), multi)

    /**
     * TYPE_IMAGE asks for images only; any other mediaType allows images and videos, one item at a
     * time.
     */
    override fun startImagePickerForResult(host: Fragment, type: Int, mediaType: Int, tipsUrl: String?, requestCode: Int, faceFlags: List<Boolean>) =
        pick(host, requestCode, if (mediaType == TYPE_IMAGE) arrayOf(IMAGE) else arrayOf(IMAGE, VIDEO), false)

    override fun startImagePickerForResult(
        host: Fragment, type: Int, requestCode: Int, multi: Boolean, mustAll: Boolean, min: Int, max: Int,
        selected: ArrayList<String>, cropOptions: ArrayList<MediaCropOption>?, faceFlags: List<Boolean>
    ) = pick(host, requestCode, arrayOf(IMAGE), multi)

    override fun startMediaPickerForResult(
        host: Fragment, maxLength: Int, selectMax: Int, extensions: Array<String>, type: Int, requestCode: Int,
        multi: Boolean, mustAll: Boolean, min: Int, max: Int, selected: ArrayList<String>, cropOptions: ArrayList<MediaCropOption>?
    ) = pick(host, requestCode, mimeTypes(extensions), multi)

    /** The music store's local music screen: songs at least as long as the clip of [maxLength] ms. */
    override fun startMusicPickerForResult(host: Fragment, maxLength: Long, extensions: Array<String>, requestCode: Int) =
        MSBaseActivity.startForResult(host, MSLaunchOption(minDurationMs = maxLength, clipDurationS = (maxLength / 1000).toInt()), requestCode)

    override fun parseImageResults(requestCode: Int, resultCode: Int, data: Intent?): List<UriResource>? {
        // A cancelled pick or missing data gives null, the same as a pick whose files all failed
        // to copy.
        if (resultCode != Activity.RESULT_OK || data == null) return null
        // Several picks arrive as clipData and a single pick only as data; with neither, the list
        // is empty.
        val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data.data)
        // URIs that cannot be opened or copied are dropped, and an empty list becomes null through
        // ifEmpty.
        return uris.mapNotNull { copyToCache(it) }.map { file ->
            val mime = mimeOf(file.extension) ?: ""
            // The kind comes from the cached copy's extension: a video MIME gives TYPE_VIDEO, and
            // anything else, an unknown extension included, gives TYPE_IMAGE.
            UriResource(Uri.fromFile(file), file.length(), if (mime.startsWith("video")) TYPE_VIDEO else TYPE_IMAGE)
        }.ifEmpty { null }
    }

    /** The song and clip the music store sent back (MSBaseActivity.returnResult). */
    override fun parseMusicResult(requestCode: Int, resultCode: Int, data: Intent?): MusicBean? {
        // Any result code other than OK, or no data, gives no MusicBean.
        if (resultCode != Activity.RESULT_OK || data == null) return null
        // Missing extras fall back to 0 for the id and start time and to null for the strings.
        return MusicBean().apply {
            musicId = data.getLongExtra(MSBaseActivity.RESULT_MUSIC_ID, 0)
            name = data.getStringExtra(MSBaseActivity.RESULT_MUSIC_NAME)
            path = data.getStringExtra(MSBaseActivity.RESULT_MUSIC_PATH)
            clipPath = data.getStringExtra(MSBaseActivity.RESULT_CLIP_PATH)
            // The clip start arrives as an Int in ms and is widened to Long.
            clipStartTime = data.getIntExtra(MSBaseActivity.RESULT_CLIP_START_MS, 0).toLong()
        }
    }

    override fun startVideoCropperForResult(
        host: Fragment, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
        width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int
    ) {
        // Calls the fragment's onActivityResult directly, and only while it is still attached, so
        // a fragment removed during transcoding receives nothing.
        crop(inputPath, outputPath) { resultCode, data ->
            if (host.isAdded) {
                @Suppress("DEPRECATION")
                host.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun startVideoCropperForResult(
        host: Activity, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
        width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int
    ) {
        // A one-shot pending result brings requestCode and data back into the activity's
        // onActivityResult; it is skipped once the activity is destroyed.
        crop(inputPath, outputPath) { resultCode, data ->
            if (!host.isDestroyed) {
                host.createPendingResult(requestCode, data, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT).send(resultCode)
            }
        }
    }

    /** Transcodes the video into outputPath (or a cache file) and answers on the main thread with the output in the data. */
    private fun crop(inputPath: String, outputPath: String?, deliver: (Int, Intent) -> Unit) {
        // Without outputPath, the file goes into cache/picked and is named after the current time
        // in ms, as crop_<millis>.mp4.
        val output = outputPath ?: File(cacheDir(), "crop_${System.currentTimeMillis()}.mp4").absolutePath
        // Answers are posted to the main looper, so the host is called on the main thread whatever
        // thread the listener runs on.
        val main = Handler(Looper.getMainLooper())
        val transcoder = MediaTranscoder()
        // The transcoder is released inside the posted block, after the transcode has ended or
        // failed and before the host is answered.
        fun answer(resultCode: Int) = main.post {
            transcoder.release()
            // The output path is put in the data even on failure; parseVideoCropResult reads it
            // only for RESULT_OK.
            deliver(resultCode, Intent().putExtra(EXTRA_CROP_OUTPUT, output))
        }
        transcoder.setMediaListener(object : MediaProcessListener {
            override fun onProgress(progress: Float) = Unit
            override fun onEnd() { answer(Activity.RESULT_OK) }
            // Any error becomes RESULT_CANCELED; the error code and message do not reach the host.
            override fun onError(errorCode: Int, message: String) { answer(Activity.RESULT_CANCELED) }
            override fun onExtraInfo(type: Int, info: String) = Unit
        })
        transcoder.transcode(inputPath, output)
    }

    /**
     * Null unless the result is OK and carries data; the path extra itself may still be null.
     */
    override fun parseVideoCropResult(requestCode: Int, resultCode: Int, data: Intent?): IMediaPicker.VideoCropResult? =
        if (resultCode == Activity.RESULT_OK && data != null) IMediaPicker.VideoCropResult(data.getStringExtra(EXTRA_CROP_OUTPUT)) else null

    private fun pick(host: Fragment, requestCode: Int, mimeTypes: Array<String>, multi: Boolean) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeTypes.singleOrNull() ?: "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi)
        @Suppress("DEPRECATION")
        host.startActivityForResult(intent, requestCode)
    }

    private fun copyToCache(uri: Uri): File? {
        val resolver = RuntimeInfo.getAppContext().contentResolver
        // The extension comes from the resolver's MIME type first, otherwise from the text after
        // the last dot of the URI's last segment. With neither, the name has no extension.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            ?: uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
        // A nanoTime stamp names each copy, as in picked_123456789.jpg.
        val name = "picked_${System.nanoTime()}" + (ext?.let { ".$it" } ?: "")
        val file = File(cacheDir(), name)
        return try {
            // When the resolver gives no stream, nothing is written and null is returned.
            resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
            file
        } catch (e: Exception) {
            // A partial copy is deleted so that no half-written file stays in the cache.
            file.delete()
            null
        }
    }

    /**
     * Creates cache/picked if it is missing, on every call.
     */
    private fun cacheDir() = File(RuntimeInfo.getAppContext().cacheDir, "picked").apply { mkdirs() }

    companion object {
        /**
         * The kinds reported in UriResource; they are also compared with the mediaType argument.
         */
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2
        private const val IMAGE = "image/*"
        private const val VIDEO = "video/*"
        /**
         * Intent extra that carries the output path from crop to parseVideoCropResult.
         */
        private const val EXTRA_CROP_OUTPUT = "crop_output_path"

        /**
         * Tries Android's table first with the extension lowercased, then Java's guess from the
         * name x.<ext>; gives null when neither knows the extension.
         */
        private fun mimeOf(ext: String): String? =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) ?: URLConnection.guessContentTypeFromName("x.$ext")

        /**
         * Unknown extensions drop out, and duplicates collapse, so jpg and jpeg both give a single
         * image/jpeg.
         */
        private fun mimeTypes(extensions: Array<String>) = extensions.mapNotNull { mimeOf(it) }.distinct().toTypedArray()
    }
}
