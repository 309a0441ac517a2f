/*
 * This form input lets the user pick one image or mp4 and turns it into the form's selected data.
 * A picked image becomes the selection at once, while a picked mp4 first opens the cropper. The
 * crop result shows a preview and stores the picked paths. It then captures frames from the
 * cropped video into a vframe folder on a background thread. When capture ends, the frame files
 * replace mediaList on the main thread and the input is announced as changed. startVideoCrop sets
 * outputPath and extractFrames reads it, so a crop must come before extraction.
 */
package com.yy.bi.videoeditor.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.commonutil.util.FileUtils
import com.ycloud.api.process.MediaProcessListener
import com.ycloud.api.process.MediaUtils
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.SequenceFrameCfg
import com.yy.bi.videoeditor.util.MediaTranscoder
import com.yy.bi.videoeditor.utils.ClickThrottle
import java.io.File

class InputFrameComponent(context: Context, container: ViewGroup, posInFormList: Int) :
    BaseInputComponent<ArrayList<String>>(context, container, posInFormList) {

    private var frameView: View? = null
    private var titleView: TextView? = null
    private var previewView: ImageView? = null

    private var outputPath: String? = null

    /**
     * Holds the media from the last pick, later replaced by the extracted frame files.
     * getMediaList hands out this same list.
     */
    private val mediaList = ArrayList<UriResource>()

    override fun getView(): View? {
        return frameView
    }

    override fun bindData(bean: InputBean) {
        titleView?.text = bean.title
    }

    override fun bindListeners(context: Context) {

        // Title and frame taps are dropped when ClickThrottle.isFastClick(500) flags them, so a
        // double tap does not open two pickers.
        val onClick = View.OnClickListener {
            if (ClickThrottle.isFastClick(500)) {
                return@OnClickListener
            }

            pickMedia(inputBean?.sequenceFrameCfg)
        }

        titleView?.setOnClickListener(onClick)
        frameView?.setOnClickListener(onClick)

        // Preview taps are not throttled. After opening the picker they remove the frame view's
        // listener, so the frame stops reacting while the title still works.
        previewView?.setOnClickListener {
            pickMedia(inputBean?.sequenceFrameCfg)
            frameView?.setOnClickListener(null)
        }
    }

    fun pickMedia(cfg: SequenceFrameCfg?) {
        // The picker's length limit comes from minVideoLen, or 1000 when there is no frame config.
        val maxLen = cfg?.minVideoLen ?: 1000L
        iMediaPicker?.justSingleMediaPickerForResult(host, pickRequestCode, arrayOf("jpg", "png", "mp4"), maxLen.toInt())
    }

    override fun inflateView(layoutInflater: LayoutInflater, container: ViewGroup) {
        frameView = layoutInflater.inflate(R.layout.video_editor_input_img, container, false)
        titleView = frameView?.findViewById(R.id.title_tv)
        previewView = frameView?.findViewById(R.id.choose_tv)
    }

    override fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false means the result was not consumed: other request codes, cancelled
        // results and empty or unusable results all end this way.
        if (requestCode != pickRequestCode && requestCode != cropRequestCode) {
            return false
        }

        if (resultCode != Activity.RESULT_OK) {
            return false
        }

        var path: String? = null

        // 选择图片或者视频返回
        if (requestCode == pickRequestCode) {
            // The list is cleared first so only this pick is kept. If parsing returns null, the
            // list stays empty.
            mediaList.clear()

            val r =
                iMediaPicker.parseImageResults(requestCode, resultCode, data) ?: return false
            mediaList.addAll(r)

            if (mediaList.isNullOrEmpty()) {
                return false
            }

            path = mediaList[0]?.uri?.path

            if (path.isNullOrEmpty()) {
                return false
            }

            // 是视频，就先剪切
            if (isMp4(path)) {
                // A video needs a frame config to crop against, so without one the result is
                // dropped.
                val cfg = inputBean.sequenceFrameCfg ?: return false

                startVideoCrop(path, cfg)
            }

            // 不是逐帧 -- 直接上图片
            else {
                // Images skip cropping and frame capture, and every picked path becomes the
                // selection.
                val urlList = ArrayList<String>()
                mediaList.forEach {
                    val tmpPath = it?.uri?.path
                    if (tmpPath != null) {
                        urlList.add(tmpPath)
                    }
                }

                loadPreview(urlList)

                updateSelectData(urlList)

                notifyInputChanged()
            }
        }

        // 视频裁剪返回
        else {
            val r =
                iMediaPicker.parseVideoCropResult(requestCode, resultCode, data)

            path = r?.outputPath

            if (path.isNullOrEmpty()) {
                return false
            }

            // mediaList still holds the picked source video here, so the preview and selection use
            // its path, not the cropped output.
            val urlList = ArrayList<String>()
            mediaList.forEach {
                val tmpPath = it?.uri?.path
                if (tmpPath != null) {
                    urlList.add(tmpPath)
                }
            }

            loadPreview(urlList)

            updateSelectData(urlList)

            // 然后就是关键的"提取帧"了
            if (isMp4(path)) {
                // The crop output path is used only for the duration. Capture itself reads
                // outputPath.
                extractFrames(path, inputBean.sequenceFrameCfg)
            }
        }

        return true
    }

    fun isMp4(path: String?): Boolean {
        return if (path != null) {
            // This is a case-insensitive suffix check: "clip.MP4" gives true, while "clip.jpg" and
            // null give false.
            val lowerPath = path.lowercase()
            lowerPath.endsWith(".mp4")
        } else false
    }

    fun startVideoCrop(inputPath: String, cfg: SequenceFrameCfg) {
        // The name depends only on the two request codes, e.g. 3 and 4 give video_wtp3_4.mp4, so
        // every crop by this component targets the same name.
        outputPath = VideoEditOptions.getResAbsolutePath(inputResourcePath, "video_wtp" + pickRequestCode + "_" + cropRequestCode + ".mp4")

        val width = inputBean.width
        val height = inputBean.height

        iMediaPicker.startVideoCropperForResult(host,
            inputPath, outputPath, cfg.minVideoLen, cfg.maxVideoLen, width, height, 0, inputBean.aspectRatioType, cropRequestCode
        )
    }

    fun extractFrames(path: String, cfg: SequenceFrameCfg?) {
        ThreadUtil.executeInBackground(
            object : Runnable {
                override fun run() {
                    val workDir = inputResourcePath + File.separator + "vframe"
                    // 1.init work dir
                    if (inputResourcePath != null) {
                        // A missing folder is created, and failing to create it ends the task. An
                        // existing folder is handed to FileUtils.deleteDir before new frames are
                        // written.
                        if (!File(workDir).exists()) {
                            if (!File(workDir).mkdirs()) {
                                return
                            }
                        } else {
                            FileUtils.deleteDir(workDir, false)
                        }
                    } else {
                        return
                    }
                    // 2.init work media
                    val parseData =
                        MediaUtils.getMediaInfo(path, false)

                    val duration: Double = parseData?.duration ?: 0.0

                    // Missing media info or a zero duration ends the task with no frames and no
                    // refresh.
                    if (duration <= 0) {
                        return
                    }
                    // 3.extract frames
                    val transcoder = MediaTranscoder()
                    transcoder.setMediaListener(object : MediaProcessListener {
                        override fun onProgress(percent: Float) {}
                        // On error the transcoder is released but nothing is refreshed, so the
                        // selection keeps the video path.
                        override fun onError(ret: Int, extra: String) {
                            transcoder.release()
                        }

                        override fun onExtraInfo(type: Int, extra: String) {
                        }

                        override fun onEnd() {
                            // Both loadFramesFrom and postRefresh post work to the main thread,
                            // with the frame list posted first.
                            loadFramesFrom(workDir)

                            transcoder.release()
                            postRefresh()
                        }
                    })
                    val outCount = cfg?.framePathList?.size

                    // This gives one slot per frame path: a 10.0 s video with 5 paths gives a step
                    // of 2.0. With no config the count is 1, so the step is the whole duration.
                    val step = (duration / (outCount ?: 1)).toFloat()
                    transcoder.captureFrames(outputPath, step, workDir)
                }
            })
    }

    fun postRefresh() {
        ThreadUtil.runOnMainThread(
            object : Runnable {
                override fun run() {
                    notifyInputChanged()
                }
            }
        )
    }

    fun loadPreview(pathList: List<String>?) {
        if (pathList.isNullOrEmpty()) {
            return
        }

        val path = pathList[0]

        if (TextUtils.isEmpty(path)) {
            return
        }

        // Only the first path is shown. Both caches are skipped, so each load reads the file
        // again.
        previewView?.let {
            Glide.with(it)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)//不缓存转换后的资源，不缓存原始资源
                .skipMemoryCache(true)
                .centerCrop()
                .into(it)
        }
    }

    fun loadFramesFrom(path: String) {
        val fileList = File(path).listFiles()

        // Nothing is replaced when the folder is empty or unreadable, so mediaList keeps the
        // earlier picked video.
        if (fileList.isNullOrEmpty()) {
            return
        }

        ThreadUtil.runOnMainThread(
            object : Runnable {
                override fun run() {
                    mediaList?.clear()

                    // listFiles has no fixed order, so frames are added in whatever order the file
                    // system returns.
                    for (file in fileList) {
                        mediaList?.add(UriResource(Uri.fromFile(file), 0L, 1))
                    }
                }
            }
        )
    }

    override fun validate(byPrompt: Boolean): Boolean {
        // Validation fails only for a null selection with ignoreValid off. byPrompt decides
        // whether the tips toast is shown.
        if (inputBean.selectData == null && !inputBean.ignoreValid) {
            if (inputBean != null && byPrompt) {
                VeServices.getInstance().getToastService().showToast(inputBean.tips)
            }

            return false
        }

        return true
    }

    fun getMediaList(): List<UriResource> {
        return mediaList
    }
}
