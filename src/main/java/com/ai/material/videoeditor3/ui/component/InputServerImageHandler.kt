/*
 * Turns a local image into one generated by a server and stores the result at the input's server
 * path. execute checks that the conversion applies, then process uploads the image, asks the
 * server to make a styled copy, polls its state and starts a download. Meanwhile a simulated
 * progress bar runs on the UI thread and reports through currentListener. Every exit from process
 * goes through cancel, reportError or complete, and each of these clears currentListener and stops
 * the animation. Of these three, only complete calls finish; the skip paths in execute call finish
 * directly.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.webkit.URLUtil
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.storage.downloader.DownloadListener
import com.dralavo.storage.downloader.DownloadResult
import com.dralavo.storage.downloader.FileDownloader
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.serviceimage.ServerImageModels.ServerImageState
import com.yy.bi.videoeditor.serviceimage.ServerImageService
import com.yy.bi.videoeditor.utils.FileUtil
import com.yy.bi.videoeditor.utils.IntAnimationHelper
import com.dralavo.log.Logger
import tv.athena.util.NetworkUtils
import java.io.File

/** 处理手机端图片转换成服务端图片。 */
class InputServerImageHandler(
    val context: Context,
    val inputResourcePath: String
) : ComponentHandler<InputImageComponent>(), IntAnimationHelper.OnValueChangeListener  {

    /**
     * Progress shown to the user is simulated rather than measured. It is configured in process
     * to run from 0 to 98 over 60 s, the same length as the polling window.
     */
    private val fakeProgress:IntAnimationHelper by lazy{
        IntAnimationHelper()
    }

    /**
     * When no service is registered, execute skips the whole conversion and finishes at once.
     */
    private val service: ServerImageService? = VeServices.getInstance().serverImageService

    /**
     * Set at the start of process and cleared on every terminal path, so animation ticks that
     * arrive after clearing reach no one.
     */
    var currentListener: InputHandlerListener? = null

    /**
     * Called by fakeProgress for each animated value; the value is dropped once currentListener is
     * null.
     */
    override fun onValueChanged(value: Int) {
        Logger.i("InputServerImageHandler", "onUpdate $value")
        currentListener?.onProgress(value)
    }

    /**
     * Maps the bean's server path to an absolute path under inputResourcePath.
     */
    private fun resolvePath(url: String?): String? {
        return VideoEditOptions.getResAbsolutePath(inputResourcePath, url)
    }


    override fun execute(
        inputComponent: InputImageComponent,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        val inputBean = inputComponent.inputBean
        // An input that needs no server image counts as handled, so finish is called with no
        // error.
        if (service == null || !needsServerImage(inputBean) ) {
            finish()
            Logger.i("InputServerImageHandler", "handleBySelf() no need server image.")
            return
        }

        Logger.i("InputServerImageHandler", "handleBySelf() needServerImage.")

        // A null imageUri gives a null file here, which is left to the existence check below.
        val inputImageFile = inputComponent.imageUri?.let { File(it.path!!) }
        // A missing source image also finishes silently instead of reporting an error.
        if (!FileUtil.isFileExist(inputImageFile)) {
            Logger.w("InputServerImageHandler", "handleBySelf() inputImageFile=$inputImageFile")
            Logger.w("InputServerImageHandler", "handleBySelf() mService=$service")
            finish()
            return
        }

        // serverPath is known to be non-empty here because needsServerImage passed; the result is
        // still asserted non-null.
        val imageFilePath = resolvePath(inputBean.serverPath)!!
        val imageFile = File(imageFilePath)

        process(inputImageFile!!, imageFile, inputComponent, listener)
    }

    /**
     * 判断是否需要通过服务器生成端上图片
     *
     * @return 是否需要通过服务器生成端上图片
     */
    private fun needsServerImage(inputBean: InputBean): Boolean {
        // Both fields must be non-empty; for example, a style set with an empty path returns false
        // and the image is left unconverted.
        Logger.i("InputServerImageHandler", "serverStyle=" + inputBean.serverStyle + ", serverPath=" + inputBean.serverPath)
        return !(TextUtils.isEmpty(inputBean.serverStyle) || TextUtils.isEmpty(inputBean.serverPath))
    }

    /**
     * Drops the listener without any callback and stops the animation on the UI thread, where it
     * was started. It does not call finish.
     */
    private fun cancel(){
        currentListener = null
        ThreadUtil.runOnUiThread {
            fakeProgress.cancel()
        }
    }

    /**
     * Notifies the listener once and then clears it, so later calls reach no one. Every call in
     * process leaves retryListener null.
     */
    private fun reportError(
        errorMsg:String,
        inputComponent: InputImageComponent,
        retryListener:RetryListener? = null
    ){
        Logger.i("InputServerImageHandler", "materialId" + inputComponent.materialId)
        Logger.i("InputServerImageHandler", "materialName" + inputComponent.materialName)
        Logger.i("InputServerImageHandler", "onError() $errorMsg")
        currentListener?.onError(inputComponent, VideoEditException(errorMsg, errorMsg), retryListener)
        currentListener = null
        ThreadUtil.runOnUiThread {
            fakeProgress.cancel()
        }
    }

    /**
     * Pushes 100 directly, because the animation stops at 98. This must happen before the listener
     * is cleared, or the value would be dropped.
     */
    private fun complete(){
        onValueChanged(100)
        currentListener = null
        ThreadUtil.runOnUiThread {
            fakeProgress.cancel()
        }
        finish()
    }

    private fun process(
        inputImageFile: File,
        imageFile: File,
        inputComponent: InputImageComponent,
        listener: InputHandlerListener
    ) {
        Logger.i("InputServerImageHandler", "process() uploadImage start.")

        currentListener = listener
        // The animation runs on the UI thread. The rest of process blocks the calling thread with
        // the upload, the server calls and the 3 s sleeps.
        ThreadUtil.runOnUiThread {
            fakeProgress.configure(0,98,60*1000L,this )
            fakeProgress.start()
        }

        // A blocking upload. Cancellation is checked after each blocking call because the user may
        // cancel while it runs.
        val uploadImageUrl = service!!.uploadImage(inputImageFile)
        if(listener.isCanceled()){
            Logger.i("InputServerImageHandler", "process() cancel after uploadImage")
            this.cancel()
            return
        }

        // 1. 上传本地的待处理图片。
        // 1.1 上传失败处理：没有联网或者是系统出错。
        if (uploadImageUrl == null || !URLUtil.isNetworkUrl(uploadImageUrl)) {
            VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerFailed", "上传图片失败")
            // The network check only chooses the error message; both branches report failure.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                // 网络不可用
                Logger.w("InputServerImageHandler", "process() Upload image failed! Network is not available.")
                reportError("Upload image failed! Network is unavailable.", inputComponent)
            } else {
                Logger.w("InputServerImageHandler", "process() Upload image failed! Network is available.")
                reportError("Upload image failed.", inputComponent)
            }
            return
        }
        // 1.2 上传成功，开始生成。
        Logger.i("InputServerImageHandler", "process() makeImageByServer start.$uploadImageUrl")
        // The returned token identifies the server job for the polling loop below.
        val token = service.makeImageByServer(uploadImageUrl, inputComponent.inputBean.serverStyle)
        if(listener.isCanceled()){
            Logger.i("InputServerImageHandler", "process() cancel after makeImageByServer")
            this.cancel()
            return
        }

        // 1.2.1 出错处理。
        if (token == null) {
            VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerFailed", "获取token失败")
            Logger.i("InputServerImageHandler", "process() Failed to get image from server!")
            reportError("Failed to get image from server", inputComponent)
            return
        }

        //查询合成结果
        Logger.i("InputServerImageHandler", "process() queryServerImageState start.")
        // i only numbers the log lines. timeout stays true unless the server returns a non-zero
        // status.
        var i = 1
        var serverImageState: ServerImageState? = null
        var timeout = true
        val start = System.currentTimeMillis()
        // 1.2.2 每次间隔3s，总共等待60s。
        while (true) {
            Logger.i("InputServerImageHandler", "process() queryServerImageState count=$i")
            if(listener.isCanceled()){
                Logger.i("InputServerImageHandler", "process() queryServerImageState is canceled")
                this.cancel()
                return
            }
            serverImageState = service.queryServerImageState(token)
            if(listener.isCanceled()){
                Logger.i("InputServerImageHandler", "process() queryServerImageState is canceled")
                this.cancel()
                return
            }
            // The loop treats status 0 as still pending and ends on any other value; later checks
            // take 1 as success and anything else as failure.
            if (serverImageState != null && serverImageState.status != 0) {
                // 如果已经有了结果，则不再等待。
                timeout = false
                break
            }
            // The deadline is checked after each query. If every query returned instantly, queries
            // would run at 0, 3, …, 60 s, about 21 in all, before the loop gives up.
            if (System.currentTimeMillis() - start >= 60 * 1000) {
                break
            }
            SystemClock.sleep(3 * 1000.toLong())
            i++
        }

        // 1.2.3 超时机制。
        if (timeout) {
            VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerFailed", "超时")
            Logger.i("InputServerImageHandler", "process() queryServerImageState timeout and abort")
            reportError("Get image from server timeout", inputComponent)
            return
        }

        // 1.2.4 出错处理。
        if (serverImageState!!.status != 1) {
            // The message combines the text from getMsgByCode with the code; status 5, for
            // example, gives "Get image from server failed.<msg>(5)".
            VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerFailed", "错误码" + serverImageState.status)
            Logger.i("InputServerImageHandler", "process() queryServerImageState failed makeCode=" + serverImageState.status)
            reportError("Get image from server failed."+service.getMsgByCode(serverImageState.status)+"("+serverImageState.status+")", inputComponent)
            return
        }

        // Rejects an empty or non-HTTP/HTTPS result URL before any download starts.
        if (!URLUtil.isNetworkUrl(serverImageState.imageUrl)) {
            VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerFailed", "url不正确")
            Logger.i("InputServerImageHandler", "process() queryServerImageState Get empty image url from server.")
            reportError("Get empty image url from server.", inputComponent)
            return
        }

        // 1.2.5 获取通用下载器，将图片url下载到本地。

        Logger.i("InputServerImageHandler", "process() result $serverImageState")


        // The download is asynchronous, so process returns right after this call. The outcome
        // arrives through the callbacks, with serverImageState as the task tag, and each callback
        // removes that tag.
        FileDownloader.init(context)
        FileDownloader.download(serverImageState, serverImageState.imageUrl, imageFile.absolutePath, object : DownloadListener<DownloadResult> {
            override fun onSuccess(tag: Any, result: DownloadResult) {
                FileDownloader.removeTask(tag)
                // Cancellation is checked again because the user may cancel while the download
                // runs.
                if(listener.isCanceled()){
                    Logger.i("InputServerImageHandler", "process() download image success, but listener is canceled! ")
                    this@InputServerImageHandler.cancel()
                    return
                }
                // Even after a success callback, the target file must exist before the step is
                // completed.
                if (imageFile.exists()) {
                    Logger.i("InputServerImageHandler", "process() download image success.")
                    VeServices.getInstance().eventReporter.onEvent("ServerImageHandlerSuccess")
                    this@InputServerImageHandler.complete()
                } else {
                    Logger.i("InputServerImageHandler", "process() download image not exist.")
                    reportError("image not exist", inputComponent)
                }
            }

            // The failure path does not check cancellation; if a listener is still set, it
            // receives the error.
            override fun onFailure(tag: Any, result: DownloadResult) {
                FileDownloader.removeTask(tag)
                Logger.e("InputServerImageHandler", "process() download image failed.", result.error)
                VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerFailed", "下载图片失败")
                val error = result.error
                VeServices.getInstance().eventReporter.reportEvent("ServerImageHandlerDownloadResult", if (error == null) "未知错误" else error.message)
                reportError("Failed to download image from server", inputComponent)
            }
        })


        // 2. 下载成功，回调成功。下载失败，回调失败。

    }

    companion object

}
