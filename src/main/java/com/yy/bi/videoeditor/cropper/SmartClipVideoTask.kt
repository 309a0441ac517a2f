/*
 * Cuts a set of input videos and images into clips whose lengths come from the config's clip list,
 * writing each clip as an mp4 under a cache directory. splitVideo probes every input, hands the
 * expected lengths out across the inputs with distributeRandomClips, picks a random start for each
 * clip inside its source, then processes the clips one at a time in the order of the config's
 * list. Each clip goes through prepareClip, which cuts a video with FfmpegClipper or MuxerClipper,
 * or routes an image to convertImage. An image with an effect is baked into a template's
 * background video by rewriting template files in place, with backupVideoFile and restoreBackup
 * keeping the original background around that work.
 */
package com.yy.bi.videoeditor.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Environment
import com.ycloud.api.config.ClipSegment
import com.ycloud.api.process.ImageToVideoProcessor
import com.ycloud.api.process.MediaProcessListener
import com.ycloud.api.process.VideoEffectProcessor
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.util.FfmpegClipper
import com.yy.bi.videoeditor.util.ImageListUtil
import com.yy.bi.videoeditor.util.MuxerClipper
import com.yy.bi.videoeditor.utils.BitmapUtil
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import sdk.YCloudSdk
import com.dralavo.log.Logger
import tv.athena.util.common.FileHelper
import tv.athena.util.common.FileUtils

class SmartClipVideoTask(val context: Context) {
    /**
     * Built once per task from external storage; splitVideo calls prepareDir on it before any
     * output path under it is used.
     */
    private val cacheDir = Environment.getExternalStorageDirectory().toString() +
            "/biugo/.clipvideo"

    enum class InputMediaType {
        TYPE_VIDEO,
        TYPE_IMAGE
    }

    /**
     * Returns an integer from min to max with both ends included; for example min 0, max 4 gives 0
     * + floor(random * 5), so 0 to 4.
     */
    private fun randomInRange(min: Int, max: Int): Int {
        return min + (Math.random() * (max - min + 1)).toInt()
    }

    /**
     * Returns path, size and type for a file, or null when it cannot be read. Images are measured
     * from their headers with a duration of 0; videos read duration in milliseconds and frame size
     * from MediaMetadataRetriever, with absent fields defaulting to 0.
     */
    private fun probeMedia(path: String, config: ClipConfig): InputVideoInfo? {
        if (FileUtils.isImage(path)) {
            //是一张图片
            try {
                val options = BitmapFactory.Options()
                // Decodes only the bounds, so no pixel memory is allocated; outWidth and outHeight
                // stay -1 if the file cannot be decoded.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                val imageWidth = options.outWidth
                val imageHeight  = options.outHeight
                return InputVideoInfo(
                    path, config.enableDecorder,
                    config.removeAudio, 0, imageWidth, imageHeight,
                    InputMediaType.TYPE_IMAGE
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
        var mmr: MediaMetadataRetriever? = null
        try {
            mmr = MediaMetadataRetriever()
            mmr.setDataSource(path)
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            val rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
            // A 90 or 270 degree rotation means frames are shown on their side, so width and
            // height are swapped; a 1920x1080 stream rotated 90 is reported as 1080x1920.
            val isRotate = rotation == 90 || rotation == 270
            val width = if (isRotate) h else w
            val height = if (isRotate) w else h
            return InputVideoInfo(path, config.enableDecorder, config.removeAudio, duration, width, height, InputMediaType.TYPE_VIDEO)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Released whether or not reading the metadata succeeded.
            mmr?.release()
        }
        return null
    }

    /**
     * Assigns each expected clip length to one input, filling each input's clipList in place.
     * Every input but the last scans the remaining lengths from the end: an image takes exactly
     * one length, a video skips lengths longer than itself and otherwise takes each length with a
     * chance of about its duration over the total duration of all inputs. The last input receives
     * whatever is left, even lengths longer than itself.
     */
    private fun distributeRandomClips(inputVideoList: ArrayList<InputVideoInfo>, expectClipList: List<Long>) {
        val tempClipList = ArrayList<Long>()
        tempClipList.addAll(expectClipList)

        var totalDuration = 0L
        for (input in inputVideoList) {
            totalDuration += input.duration
        }
        inputVideoList.forEachIndexed { index, inputVideoInfo ->
            if (index + 1 != inputVideoList.size) {
                // Iterating from the end keeps the indexes still to be visited valid after
                // removeAt.
                for (j in tempClipList.size - 1 downTo 0) {
                    if (inputVideoInfo.type == InputMediaType.TYPE_IMAGE) {
                        inputVideoInfo.clipList.add(tempClipList.removeAt(j))
                        break
                    }
                    if (inputVideoInfo.duration < tempClipList[j]) {
                        continue
                    }
                    val minNum = 0
                    // totalDuration is fixed before the loop. Example: with inputs of 3000 and
                    // 7000 ms, the first input takes a 2000 ms length when random lands in 0..3000
                    // out of 0..10000, about 30% of the time.
                    val maxNum = totalDuration.toInt()
                    val random = randomInRange(minNum, maxNum)
                    Logger.info("SmartClipVideoTask", "i = $j, 随机数min = $minNum, max = $maxNum, random = $random, duration = ${inputVideoInfo.duration}")
                    if (random <= inputVideoInfo.duration) {
                        inputVideoInfo.clipList.add(tempClipList.removeAt(j))
                    }
                }
            } else {
                inputVideoInfo.clipList.addAll(tempClipList)
            }
        }
    }

    /**
     * Runs the whole split on the io scheduler and emits one list of the clips that succeeded,
     * then completes; failed clips are only logged and left out.
     */
    fun splitVideo(config: ClipConfig, inputBean: InputBean?, resPath: String?): Observable<ArrayList<ClipVideoInfo>>? =
        Observable.create<ArrayList<ClipVideoInfo>>{ emit ->
            //第一步，获取输入视频视频列表并排序
            val inputVideoList = ArrayList<InputVideoInfo>()
            for (path in config.inputList) {
                // Inputs that cannot be probed are dropped without notice.
                probeMedia(path, config)?.run {
                    inputVideoList.add(this)
                }
            }
            // Sorted by InputVideoInfo's own ordering, which decides which input comes last and so
            // receives the leftover lengths.
            inputVideoList.sort()
            for (i in inputVideoList) {
                Logger.info("SmartClipVideoTask", "duration = ${i.duration}")
            }

            FileHelper.prepareDir(cacheDir)
            //第二步，随机分配每一个输出视频的素材来源
            val clipVideoList = ArrayList<ClipVideoInfo>()
            distributeRandomClips(inputVideoList, config.clipList)

            //第三步，计算合适的裁剪范围
            var fixStep = 0
            for (input in inputVideoList) {
                var curTimeSum = 0L
                for (i in input.clipList) {
                    curTimeSum += i
                }

                // Tracks the share of this input's timeline claimed by earlier clips from it, so
                // clips that fit are laid out in consecutive, non-overlapping slices.
                var usedRatio = 0.0f
                for (expectDuration in input.clipList) {
                    // Each clip's slice of the input is proportional to its share of the lengths
                    // assigned to this input.
                    val durationRatio = expectDuration.toFloat() / curTimeSum.toFloat()

                    var minNum = -1
                    var maxNum = -1
                    if (input.type == InputMediaType.TYPE_IMAGE) {
                        // Images always start at 0; only the length matters.
                        minNum = 0
                        maxNum = 0
                    } else if (curTimeSum < input.duration) {
                        minNum = (usedRatio * input.duration).toInt()
                        maxNum = ((durationRatio + usedRatio) * input.duration - expectDuration).toInt()
                    } else {
                        minNum = 0
                        maxNum = (input.duration - expectDuration).coerceAtLeast(0L).toInt()
                    }
                    //随机生成裁剪的绝对位置
                    val random = randomInRange(minNum, maxNum).toLong()
                    // The range is in milliseconds; step four matches clips back to the config by
                    // this range's length.
                    val clipRange = Pair<Long, Long>(random, random + expectDuration)
                    usedRatio += durationRatio

                    var imageEffect: InputBean.ImageEffect? = null
                    if (input.type == InputMediaType.TYPE_IMAGE) {
                        val list = inputBean?.imageEffect
                        if (list != null) {
                            // One effect is chosen at random per image clip; an empty list gives
                            // getOrNull(0), which is null, so the image is converted without an
                            // effect.
                            imageEffect = list.getOrNull(randomInRange(0, list.size - 1))
                        }
                    }
                    // A random number plus the current time make clashes between output names in
                    // one run unlikely.
                    val outputPath = cacheDir + File.separator + randomInRange(0, 32767) + System.currentTimeMillis() + ".mp4"

                    // fixStep numbers clips in the order they are built here, and the config's
                    // list size is passed as the total.
                    val info = ClipVideoInfo(input, clipRange, outputPath, imageEffect, resPath, ++fixStep, config.clipList.size)
                    clipVideoList.add(info)
                }

            }

            val retList = ArrayList<ClipVideoInfo>()
            val index = AtomicInteger()
            //第四步，按照用户的顺序进行裁剪
            for (i in config.clipList) {
                var pos = -1
                for (info in clipVideoList) {
                    if (i == (info.clipRange.second - info.clipRange.first)) {
                        pos = clipVideoList.indexOf(info)
                        val latch = CountDownLatch(1)
                        // Set just before processing, so it counts clips in user order, unlike
                        // fixStep.
                        info.index = index.incrementAndGet()
                        prepareClip(info, config).subscribe({ t ->
                            retList.add(t)
                            latch.countDown()
                        }, { t ->
                            Logger.error("SmartClipVideoTask", "clip fail", t.localizedMessage)
                            latch.countDown()
                        })
                        try {
                            latch.await()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        break
                    }
                }
                // A length with no matching clip leaves pos at -1 and is skipped, so the result
                // can be shorter than the config's list.
                if (pos >= 0) clipVideoList.removeAt(pos)
            }
            emit.onNext(retList)
            emit.onComplete()

        }.subscribeOn(Schedulers.io())

    /**
     * Turns one image clip into a video and reports through prepareClip's emitter. With an effect,
     * the image replaces the effect's image file under resPath, the effect's keyframe data gets
     * the clip's length, the template background is cut to that length and addVideoEffect renders
     * the result. Without an effect, the image is scaled down and encoded directly as a still
     * video.
     */
    private fun convertImage(info: ClipVideoInfo, config: ClipConfig, emit: ObservableEmitter<ClipVideoInfo>) {
        Logger.info("SmartClipVideoTask", "imageToVideo")
        val effect = info.imageEffect
        if (effect != null) {
            // The background is copied first because it is overwritten by its cut version below;
            // restoreBackup puts it back after the render or after a failed cut.
            backupVideoFile(info)
            val replaceImagePath = info.resPath + effect.imagePath
            val replaceImageCompressFormat = BitmapUtil.formatOf(replaceImagePath)
            Logger.info("SmartClipVideoTask", "replaceImage = $replaceImagePath")

            // replaceImageCompressFormat was read before this delete, so it reflects the
            // template's own image.
            FileHelper.deleteFile(replaceImagePath)
            val imageCompressFormat = BitmapUtil.formatOf(info.inputInfo.path)
            val effectPath = info.resPath + effect.effectPath
            val locusKeyframe = info.resPath + effect.locusKeyframe
            Logger.info("SmartClipVideoTask", "effectPath = $effectPath")
            val effectImageList = ImageListUtil.readList(effectPath)
            // Taken from the first entry's duration in the effect's image list, or the input
            // image's width when that list is empty.
            val imageDuration = effectImageList.getOrNull(0)?.duration?.toInt() ?: info.inputInfo.width

            // The source is written in its own format when that already matches the replacement
            // file's extension; otherwise the replacement's detected format decides, with JPEG as
            // the fallback.
            if (imageCompressFormat == Bitmap.CompressFormat.PNG && replaceImagePath.endsWith(".png")) {
                BitmapUtil.convertToPng(info.inputInfo.path, replaceImagePath, imageDuration)
            } else if (imageCompressFormat == Bitmap.CompressFormat.JPEG && (replaceImagePath.endsWith(".jpg") || replaceImagePath.endsWith(".jpeg"))) {
                BitmapUtil.convertToJpg(info.inputInfo.path, replaceImagePath, imageDuration)
            } else if (replaceImageCompressFormat == Bitmap.CompressFormat.PNG) {
                Logger.info("SmartClipVideoTask", "输出图片类型为png，开始图片转换, src = ${info.inputInfo.path}, dest = $replaceImagePath")
                BitmapUtil.convertToPng(info.inputInfo.path, replaceImagePath, imageDuration)
            } else {
                Logger.info("SmartClipVideoTask", "输出图片类型为jpg，开始图片转换, src = ${info.inputInfo.path}, dest = $replaceImagePath")
                BitmapUtil.convertToJpg(info.inputInfo.path, replaceImagePath, imageDuration)
            }

            // Clip length in milliseconds, e.g. a range of 4000..7000 gives 3000.
            val clipTime = (info.clipRange.second - info.clipRange.first).toInt()
            ImageListUtil.updateDuration(effectPath, locusKeyframe, clipTime)

            val path = info.resPath + effect.backgroundPath
            Logger.info("SmartClipVideoTask", "backgroundPath = $path")
            // The cut goes to a separate file named after the length and is then moved over the
            // background path.
            val dest = "${info.resPath}cliptime_$clipTime.mp4"

            Logger.info("SmartClipVideoTask", "start clip background video, clip time = $clipTime")
            if (info.inputInfo.enableDecorder) {
                // FFmpeg cuts the first clipTime of the background, converted to seconds; the
                // muxer branch instead passes the clip's own start and end values.
                FfmpegClipper.Builder.create().setRange(0f, clipTime / 1000f)
                    .setPath(path, dest).build().clip()
                    .subscribe({ t ->
                        Logger.info("SmartClipVideoTask", "clip background video : $t")
                        if (t) {
                            FileHelper.deleteFile(path)
                            FileHelper.moveFile(dest, path)
                            addVideoEffect(info, emit)
                        } else {
                            restoreBackup(info)
                            emit.onError(Throwable("clip fail"))
                            emit.onComplete()
                        }
                    }, { emit.onError(it) })
            } else {
                Logger.info("SmartClipVideoTask", "clip background video start. using muxer clip")
                try {
                    MuxerClipper.clip(path, dest, info.clipRange.first.toInt(), info.clipRange.second.toInt(), true, true, emit)
                    Logger.info("SmartClipVideoTask", "clip background video finish.")
                    FileHelper.deleteFile(path)
                    FileHelper.moveFile(dest, path)
                    addVideoEffect(info, emit)
                } catch (e: IOException) {
                    Logger.info("SmartClipVideoTask", "clip with excetion, msssage = ${e.message}")
                    e.printStackTrace()
                    restoreBackup(info)
                    emit.onError(Throwable(e.message))
                    emit.onComplete()
                }
            }
        } else {
            // Without an effect the image is scaled with a limit of 1000 into the temp cache,
            // re-probed for its new size, and encoded at 30 fps for the clip's length.
            val cache = VeServices.getInstance().cache
            val tempDir = cache.tempCacheDir
            val basePath = tempDir.absolutePath
            val imageCompressFormat = BitmapUtil.formatOf(info.inputInfo.path)
            var imagePath = "$basePath.png"
            val compressImagePath = basePath + File.separator + System.currentTimeMillis()
            if (imageCompressFormat == Bitmap.CompressFormat.PNG) {
                if (BitmapUtil.scalePng(info.inputInfo.path, "$compressImagePath.png", 1000, true)) {
                    imagePath = "$compressImagePath.png"
                } else {
                    imagePath = info.inputInfo.path
                }
            } else {
                if (BitmapUtil.scaleJpg(info.inputInfo.path, "$compressImagePath.jpg", 1000, true)) {
                    imagePath = "$compressImagePath.jpg"
                } else {
                    imagePath = info.inputInfo.path
                }
            }
            // Re-probing picks up the scaled dimensions; if it fails, realInfo falls back to the
            // unscaled info.
            val compressProbeInfo = probeMedia(imagePath, config)?.run {
                ClipVideoInfo(this, info.clipRange, info.outputPath, info.imageEffect, info.resPath, info.index, info.total)
            }

            val p = ImageToVideoProcessor(context)
            p.setFrameRate(30f)
            p.setMediaListener(object : MediaProcessListener {
                override fun onProgress(progress: Float) {
                }

                override fun onEnd() {
                    Logger.info("SmartClipVideoTask", "image to video finish.")
                    FileHelper.deleteFile(imagePath)
                    emit.onNext(info)
                    emit.onComplete()
                }

                override fun onError(errorCode: Int, message: String?) {
                    Logger.info("SmartClipVideoTask", "image to video failure. p0 = ${errorCode}, p1 = ${message}")
                    emit.onError(Throwable(message))
                    emit.onComplete()
                }

                override fun onExtraInfo(type: Int, info: String?) {
                }
            })
            val realInfo = compressProbeInfo ?: info
            Logger.info("SmartClipVideoTask", "使用压缩后的图片$realInfo 进行裁剪")
            // The segment's length in seconds is the range end over 1000, which equals the clip
            // length because image ranges always start at 0.
            p.setInputList(listOf(ClipSegment(realInfo.inputInfo.path, (realInfo.clipRange.second.toFloat() / 1000f))))
            p.setOutputSize(realInfo.inputInfo.width, realInfo.inputInfo.height)
            p.setOutputPath(realInfo.outputPath)
            p.process()
        }
    }

    /**
     * Copies the template background to backupvideo.mp4 inside resPath.
     */
    private fun backupVideoFile(info: ClipVideoInfo) {
        val backup = info.resPath + File.separator + "backupvideo.mp4"
        FileHelper.copyFile(info.resPath + info.imageEffect?.backgroundPath, backup)
    }

    /**
     * Moves the backup over the background, so no backup remains afterwards; the move's result is
     * only logged.
     */
    private fun restoreBackup(info: ClipVideoInfo) {
        val backup = info.resPath + File.separator + "backupvideo.mp4"
        val backgroundPath = info.resPath + info.imageEffect?.backgroundPath
        FileHelper.deleteFile(backgroundPath)
        val success = FileHelper.moveFile(backup, backgroundPath)
        Logger.info("SmartClipVideoTask", "move file success = $success")
    }

    /**
     * Renders the effect file over the already cut background into the clip's output path. Both
     * onEnd and onError release the processor and restore the original background before
     * signalling, so the template is reset for the next image clip.
     */
    private fun addVideoEffect(info: ClipVideoInfo, emit: ObservableEmitter<ClipVideoInfo>) {
        Logger.info("SmartClipVideoTask", "video add effect")
        YCloudSdk.init()
        val effect = info.imageEffect
        val p = VideoEffectProcessor(context.applicationContext, info.resPath + effect?.backgroundPath, info.outputPath, null)
        YCloudSdk.setOption(false)
        p.setMode(22)
        p.setInterval(2500f / 1000.0f)
        val filterManager = p.filterManager
        // The effect file is handed to the added filter through its config map below.
        val filterId = filterManager.addFilter(8, "-1")
        val data = HashMap<Int, Any>()
        data[1] = info.resPath + effect?.effectPath
        filterManager.updateFilterConfig(filterId, data)
        p.setMediaListener(object : MediaProcessListener {
            override fun onProgress(progress: Float) {
                Logger.info("SmartClipVideoTask", "progress: $progress")
            }

            override fun onEnd() {
                Logger.info("SmartClipVideoTask", "video add effect end")
                p.release()
                restoreBackup(info)
                emit.onNext(info)
                emit.onComplete()
            }

            override fun onError(errorCode: Int, message: String?) {
                Logger.info("SmartClipVideoTask", "video add effect error, code = $errorCode, msaage = $message")
                p.release()
                restoreBackup(info)
                emit.onError(Throwable(message))
                emit.onComplete()
            }

            override fun onExtraInfo(type: Int, info: String?) {
            }
        })
        p.process()
    }

    /**
     * Cuts one clip to its output path on io and delivers the result on the main thread. Videos
     * use FfmpegClipper with a start and duration in seconds when the decoder flag is set, or
     * MuxerClipper with start and end otherwise; images go to convertImage, which emits on its
     * own.
     */
    @SuppressLint("CheckResult")
    private fun prepareClip(info: ClipVideoInfo, config: ClipConfig): Observable<ClipVideoInfo> =
        Observable.create<ClipVideoInfo> { emit ->
            val outputFile = File(info.outputPath)
            val parentFile = outputFile.parentFile
            // Created first because every branch ends by writing to outputPath.
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
            Logger.info("SmartClipVideoTask", "$info")
            if (info.inputInfo.type == InputMediaType.TYPE_IMAGE) {
                convertImage(info, config, emit)
            } else {
                if (info.inputInfo.enableDecorder) {
                    // Example: a range of 4000..7000 gives a start of 4.0 s and a duration of 3.0
                    // s.
                    FfmpegClipper.Builder.create().setRange((info.clipRange.first.toFloat()) / 1000.0f,
                        (info.clipRange.second.toFloat() - info.clipRange.first.toFloat()) / 1000.0f)
                        .setPath(info.inputInfo.path, info.outputPath)
                        .setRemoveAudio(info.inputInfo.removeAudio)
                        .build().clip()
                        .subscribe({ t ->
                            if (t) {
                                emit.onNext(info)
                                emit.onComplete()
                            } else {
                                emit.onError(Throwable("clip fail"))
                            }
                        }, { emit.onError(it) })
                } else {
                    try {
                        // Audio is kept unless removeAudio is set.
                        MuxerClipper.clip(info.inputInfo.path, info.outputPath, info.clipRange.first.toInt(), info.clipRange.second.toInt(), !info.inputInfo.removeAudio, true, emit)
                        emit.onNext(info)
                        emit.onComplete()
                    } catch (e: IOException) {
                        emit.onError(Throwable(e.message))
                        e.printStackTrace()
                    }
                }
            }

        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
