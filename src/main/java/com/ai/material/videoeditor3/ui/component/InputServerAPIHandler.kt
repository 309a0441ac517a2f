/*
 * Runs server-side AI processing for an input component: it collects inputs (text from the
 * component or local resource files), uploads files, requests a job token, polls until the job is
 * done, then downloads file outputs over resource paths and rewrites text inside effect JSON
 * files, recording each change in the ModificationCollector. execute picks one of three flows: a
 * single bean with a top-level server config (processOld), a single bean with an aiTasks chain
 * (processNewFlow), or a list of multi-path beans whose task chains run in coroutines
 * (processMulti). An animated fake progress from 0 to 98 over 60 seconds is forwarded to
 * currentListener, and finishProcess reports 100 before calling the inherited finish.
 * activeRequests counts running task chains so the multi flow finishes only when it returns to
 * zero. Every failure goes through reportError, which notifies the listener, stops the progress
 * and sends an analytics event.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.webkit.URLUtil
import apimodel.QueryResponse
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.storage.downloader.DownloadListener
import com.dralavo.storage.downloader.DownloadManager
import com.dralavo.storage.downloader.DownloadResult
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.InputBean.ServerInputCfg
import com.yy.bi.videoeditor.pojo.InputBean.ServerOutputCfg
import com.yy.bi.videoeditor.pojo.InputMultiBean
import com.yy.bi.videoeditor.utils.IntAnimationHelper
import com.yy.bi.videoeditor.utils.TextWrapUtils
import com.yy.bi.videoeditor.util.TextReplaceUtils
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.dralavo.log.Logger
import bireport.BiReporter
import tv.athena.util.NetworkUtils
import tv.athena.util.RuntimeInfo

/**
 * Generic over the component type so that error callbacks receive the same component that was
 * passed to execute; inputResourcePath is the base directory against which every relative
 * localPath and effectPath in the configs is resolved.
 */
class InputServerAPIHandler<T : BaseInputComponent<*>>(
    private val context: Context,
    private val inputResourcePath: String
) : ComponentHandler<T>(), IntAnimationHelper.OnValueChangeListener {
    companion object {
        private const val TAG = "InputServerAPIHandler"
    }

 /**
  * Receives fake progress ticks; set on the main thread when a flow starts and set back to null on
  * finish, error or cancel, so ticks arriving afterwards are dropped.
  */
 var currentListener: InputHandlerListener? = null
  /**
   * Animation that drives the fake progress through onValueChanged; it is configured, started and
   * cancelled only through ThreadUtil.runOnMainThread blocks.
   */
  val fakeProgress by lazy { IntAnimationHelper() }

  /**
   * May be null, in which case execute finishes at once, and upload, query and request steps
   * return false or an empty token.
   */
  private val serverApi = VeServices.getInstance().getServerAPIService()
/**
 * Counts processAiTask runs that are still active: each run increments it at its start, and a
 * run's completion callback decrements it after its outputs are written; reportError resets it to
 * zero.
 */
private  var activeRequests = AtomicInteger(0)
    /**
     * processOld does its uploads, polling and file work on the calling thread, while
     * processNewFlow and processMulti move that work into GlobalScope coroutines; when no flow
     * applies, finish is called without starting any progress.
     */
    override fun execute(inputComponent: T, listener: InputHandlerListener, modificationCollector: ModificationCollector) {
        val inputBean = inputComponent.getInputBean()

        if (serverApi == null || !inputBean.shouldProcess()) {
            Logger.i(TAG, "handleBySelf() no need to process.")
            finish()
            return
        }
        // A top-level server config takes priority: when it is present, aiTasks is ignored even if
        // it is also filled.
        if (inputBean.isSingleBean()) {
            if(inputBean.hasServerConfig()){
                processOld(inputComponent, inputBean, listener, modificationCollector)
            }else if(inputBean.aiTasks?.all { it.serverInputCfg?.params != null&&it.serverOutputCfg?.params!=null&&it.serverInputCfg!!.params.size>0 && it.serverOutputCfg!!.params.size>0 } == true){
                processNewFlow(inputComponent, inputBean, listener, modificationCollector)
            }
        } else {
            // This branch is reached only after shouldProcess passed through anyMultiBeanValid, so
            // the check below holds here.
            val multiBeanList = inputBean?.multiPath
            if (multiBeanList.anyMultiBeanValid()) {
                processMulti(inputComponent, multiBeanList, listener, modificationCollector)
            }
        }
    }
    /**
     * Null or empty lists give false; otherwise returns true as soon as one bean has a non-empty
     * task list whose tasks all carry input and output params.
     */
    private fun List<InputMultiBean>?.anyMultiBeanValid(): Boolean {
        if (this?.isNotEmpty() != true) {
            return false
        }
        forEach {
            if (it.allTasksHaveParams()) {
                return true
            }
        }
        return false
    }
    /**
     * processMulti skips beans for which this returns true; only the hadLoaded flag of the first
     * input param of the first task is consulted, and resetInputParams clears that flag again.
     */
    private fun InputMultiBean?.isFirstTaskLoaded(): Boolean {
        return this?.aiTasks?.takeIf { it.isNotEmpty() }?.let { it[0].serverInputCfg.hasLoadedParam() } == true
    }

    /**
     * Same test as allAiTasksHaveParams, applied to a multi-path bean: an empty or null task list
     * counts as invalid.
     */
    private fun InputMultiBean.allTasksHaveParams(): Boolean {
        return this.aiTasks?.takeIf { it.isNotEmpty() }?.all { it.serverInputCfg?.params != null&&it.serverOutputCfg?.params!=null&&it.serverInputCfg!!.params.size>0 && it.serverOutputCfg!!.params.size>0} == true
    }

    /**
     * Null config, null params or an empty param list all count as not loaded.
     */
    private fun ServerInputCfg?.hasLoadedParam(): Boolean {
        val params = this?.params
        if (params == null || params.isEmpty()) {
            return false
        }
        return params.get(0).hadLoaded
    }

    /**
     * Stops progress delivery and the animation without calling finish or onError; used when the
     * listener reports that the user cancelled.
     */
    private fun cancelProcess() {
        currentListener = null
        ThreadUtil.runOnMainThread{
            fakeProgress.cancel()
        }
    }

    /**
     * Turns a config path into an absolute path under inputResourcePath; the result is used both
     * for existence checks and as the file that gets overwritten.
     */
    private fun resolvePath(path: String?): String? {
        return VideoEditOptions.getResAbsolutePath(inputResourcePath, path)
    }

    /**
     * A bean counts as single when it has either a top-level server config or a non-empty aiTasks
     * list in which every task has params.
     */
    private fun InputBean.isSingleBean(): Boolean {
        return this.hasServerConfig() || this.allAiTasksHaveParams()
    }

    /**
     * Each task needs non-empty input params and non-empty output params; a single task without
     * either makes the whole list invalid.
     */
    private fun InputBean.allAiTasksHaveParams(): Boolean {
        return this.aiTasks?.takeIf { it.isNotEmpty() }?.all {
            it.serverInputCfg?.params?.isNotEmpty() == true && it.serverOutputCfg?.params?.isNotEmpty() == true
        } == true
    }
    /**
     * Copies query results into the output params. For each output param, the first item whose
     * name matches case-insensitively is used; when there is only one output param, the first item
     * is used whatever its name. Example: outputs "image" and "caption" with items [caption,
     * image] take the second and first item respectively. Output params with no matching item are
     * left unchanged, and the first failed item stops the loop, reports and returns false.
     */
    private fun  MutableList<InputBean.ServerOutputCfg.Param>.applyMakeResults(
        serverOutputCfg: ServerOutputCfg,
        component: T,
        listener: InputHandlerListener,
        makeList: List<QueryResponse.QueryItem>
    ): Boolean {
        for (serverOutputParam in serverOutputCfg.params) {
            for (makeItem in makeList) {
                // The size-1 rule lets a single output param accept a result whose name differs
                // from it.
                if (serverOutputCfg.params.size == 1 || serverOutputParam.name.equals(
                        makeItem.name,
                        true
                    )
                ) {
                    // 定位到指定的单个 output 参数
                    if (!makeItem.isSuccess()) {
                        Logger.d(TAG, "Make failed. makeCode=${makeItem.code}")
                        reportError(
                            "Make Failed(${makeItem.code})",
                            component,
                            listener
                        )
                        BiReporter.getInstance().onEvent(
                            "ServerApiFailed",
                            "make_code_${makeItem.code}"
                        )
                        return false
                    }
                    // Text results go into content for updateTexts; file results become remoteUrl,
                    // which dispatchOutputs later downloads.
                    if (serverOutputParam.isTextType()) {
                        serverOutputParam.content = makeItem.value
                    }else if (serverOutputParam.isFileType()) {
                        serverOutputParam.remoteUrl = makeItem.value
                    }
                    // Only the first matching item is applied; later items with the same name are
                    // ignored.
                    break
                }
            }
        }
        return true
    }
    /**
     * Fills in the input config before upload: text params take the component's text only when the
     * component is an InputStringComponent, and file params have their localPath replaced by the
     * resolved absolute path. A missing file is reported and stops preparation with false. Callers
     * pass the result of copy(), so these writes land on that value rather than directly on the
     * bean's fields.
     */
    private fun prepareInputs(
        serverInputCfg: ServerInputCfg,
        component: T,
        listener: InputHandlerListener
    ): Boolean {
        // prepare inputs
        for (serverInputCfgParam in serverInputCfg.params) {
            if (serverInputCfgParam.isTextType() && component is InputStringComponent) {
                serverInputCfgParam.content = component.getValueText()
            } else if (serverInputCfgParam.isFileType()) {
                val localPath = resolvePath(serverInputCfgParam.localPath)!!
                if (!File(localPath).exists()) {
                    Logger.d(TAG, "prepareData() file not exist")
                    reportError("$localPath is not Exist, please check it.", component, listener)
                    return false
                }
                serverInputCfgParam.localPath = localPath
            }
        }
        return true
    }

    private fun uploadFiles(
        serverInputCfg: ServerInputCfg,
        component: T,
        listener: InputHandlerListener
    ): Boolean {
        // Uploads run one after another on the current thread; each one must succeed, return data,
        // and return an http or https URL (URLUtil.isNetworkUrl), or the whole step fails.
        for (serverInputCfgParam in serverInputCfg.params) {
            if (serverInputCfgParam.isFileType() && serverInputCfgParam.localPath != null) {
                // upload file
                val uploadResponse =
                    serverApi?.upload(File(serverInputCfgParam.localPath)) ?: return false

                if (!uploadResponse.isSuccess() || uploadResponse.data == null || !URLUtil.isNetworkUrl(
                        uploadResponse.data.url
                    )
                ) {
                    Logger.d(
                        TAG,
                        "upload() code=${uploadResponse.code}, msg=${uploadResponse.msg}"
                    )
                    reportError(
                        "Failed to upload file.(${uploadResponse.code})",
                        component,
                        listener
                    )
                    BiReporter.getInstance().onEvent(
                        "ServerApiFailed",
                        "upload_error_${uploadResponse.code}"
                    )
                    return false
                }
                // The remote URL is written into the same param object that requestApi later
                // receives.
                serverInputCfgParam.remoteUrl = uploadResponse.data.url
            }
        }
        return true
    }

    /**
     * Lets callers skip uploadFiles when the config has only text params.
     */
    private fun hasFileParam(serverInputCfg: ServerInputCfg): Boolean {
        for (serverInputCfgParam in serverInputCfg.params) {
            if (serverInputCfgParam.isFileType()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the token later used for polling and as the download tag. A null serverApi or token
     * yields "" without an error report. Other failures report before returning null.
     */
    private fun requestResult(
        serverAiType: String,
        inCfg: ServerInputCfg,
        component: T,
        listener: InputHandlerListener
    ): String? {
        // request api
        val request = serverApi?.requestApi(serverAiType, inCfg)
        // An empty string signals that no token was obtained without reporting; the callers then
        // choose the error message based on network availability.
        if (request == null) {
            return ""
        } else {
            if (!request.isSuccess()) {
                Logger.d(
                    TAG,
                    "request() code=${request.code}, msg=${request.msg}"
                )
                reportError(
                    "Request error. ${request.msg}(${request.code}).",
                    component,
                    listener
                )
                BiReporter.getInstance().onEvent("ServerApiFailed", "request_error_${request.code}")
                return null
            } else if (request.data == null) {
                Logger.d(TAG, "request() res.data == null")
                reportError(
                    "Network error. ${request.msg}(${request.code}).",
                    component,
                    listener
                )
                BiReporter.getInstance().onEvent("ServerApiFailed", "request_data_null_${request.code}")
                return null
            } else {
                // A response with data but no token also becomes "", taking the same path as a
                // null request.
                return request.data.token ?: ""
            }
        }
    }

    /**
     * Polls the job until it finishes: a successful response with a positive retry time sleeps
     * that many seconds and queries again, and a successful, done response with no retry time
     * applies the results. Anything else is reported as a failure. Example: success, not done,
     * retry 3 sleeps 3000 ms; success, not done, retry 0 fails. A null query result returns false
     * without a report.
     */
    private fun pollResult(
        currentIndex: Int,
        token: String?,
        serverOutputCfg: ServerOutputCfg,
        component: T,
        listener: InputHandlerListener
    ): Boolean {
        // loop and make util finished or make exception occur
        while (true) {
            // Cancellation is checked only between queries, so a cancel during a sleep is seen
            // only after the sleep ends.
            if (listener.isCanceled()) {
                cancelProcess()
                return false
            }
            Logger.i(TAG, "loop request.")
            val queryResponse = serverApi?.query(token) ?: return false
            val coolSecond = queryResponse.getRetrySeconds()
            if (queryResponse.isSuccess()) {
                if (queryResponse.isDone() && coolSecond <= 0) {
                    return  serverOutputCfg.params.applyMakeResults(
                        serverOutputCfg,
                        component,
                        listener,
                        queryResponse.data.result.items
                    )
                }
                if (coolSecond > 0) {
                    SystemClock.sleep(coolSecond * 1000L)
                    continue
                }
            }
            Logger.d(
                TAG,
                "Make failed. ${queryResponse.msg}(${queryResponse.code})."
            )
            // currentIndex is zero-based, so the bean at index 0 is shown to the user as "Photo
            // 1".
            reportError(
                "Photo ${currentIndex + 1} : ${queryResponse.msg}",
                component,
                listener
            )
            BiReporter.getInstance().onEvent("ServerApiFailed", "query_result_${queryResponse.code}")
            return false
        }
    }

    /**
     * Splits the outputs into file params to download and text params to write into effect files.
     * When any file param exists, texts are written only after the download succeeds; otherwise
     * they are written at once. onFinished runs only if every step succeeds.
     */
    private fun dispatchOutputs(
        taskTag: String?,
        serverOutputCfg: ServerOutputCfg,
        component: T,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector,
        onFinished: () -> Unit
    ) {
        // prepare download and copy
        val localPaths = ArrayList<String?>()
        val urls = ArrayList<String>()
        val textParams = ArrayList<ServerOutputCfg.Param>()

        for (serverOutputParam in serverOutputCfg.params) {
            if (serverOutputParam.isFileType()) {
                // resolvePath may return null; the null entry is still added so localPaths stays
                // aligned index by index with urls.
                val localPath = resolvePath(serverOutputParam.localPath)
                localPaths.add(localPath)
                urls.add(serverOutputParam.remoteUrl)

            } else if (serverOutputParam.isTextType()) {
                textParams.add(serverOutputParam)
            }
        }
        if (localPaths.size > 0) {
            downloadAndCache(
                taskTag,
                localPaths,
                urls,
                textParams,
                component,
                listener,
                modificationCollector,
                onFinished
            )
        } else {
            updateTexts(textParams, component, listener, modificationCollector,onFinished)
        }
    }

  /**
   * Downloads every URL to its target path plus a fixed suffix; only on success are the temporary
   * files renamed over the targets, so a failed download leaves the current resource files
   * untouched. The task tag is the job token, or TAG when it is null. A failure is reported with a
   * retry listener that repeats this whole download with the same arguments.
   */
  private fun downloadAndCache(
        taskTag: String?,
        localPaths: List<String?>,
        urls: List<String>,
        textParams: List<ServerOutputCfg.Param>,
        component: T,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector,
        onFinished: () -> Unit,
    ) {
        // download into temporary files first, renamed to the target paths on success
        val tempPaths = ArrayList<String>()
        for (localPath in localPaths) {
            tempPaths.add("${localPath}_wtptmp")
        }
        for (url in urls) {
            Logger.i(TAG, "download url : $url")
        }
        DownloadManager.download(
            taskTag ?: TAG,
            urls,
            tempPaths,
            object : DownloadListener<DownloadResult> {

                override fun onFailure(tag: Any, result: DownloadResult) {
                    if (listener.isCanceled()) {
                        cancelProcess()
                        Logger.i(
                            TAG,
                            "downloadAndCacheFile() failed and listener is canceled! "
                        )
                        return
                    }

                    for (url in urls) {
                        Logger.i(TAG, "download url : $url")
                    }
                    // Cancels the remaining downloads under this tag so a partial batch does not
                    // continue after the failure is reported.
                    DownloadManager.cancel(tag)
                    Logger.e(
                        TAG,
                        "downloadAndCacheFile() failed. ${result.error.message}",
                        result.error
                    )
                    BiReporter.getInstance().onEvent("ServerApiFailed", "network_${result.error.javaClass.name}")
                    // Read before reportError resets the count to zero. Example in the multi flow:
                    // with count 1, reportError sets it to 0, the retry raises it back to 1, and
                    // the later decrement after a successful retry brings it to 0 and finishes.
                    val pending = activeRequests.get()
                    reportError(
                        "Network error, download failed.",
                        component, listener,
                        object : RetryListener {
                            override fun onRetry() {
                                if (pending != 0) {
                                    activeRequests.incrementAndGet()
                                }
                                downloadAndCache(
                                    taskTag,
                                    localPaths,
                                    urls,
                                    textParams,
                                    component,
                                    listener,
                                    modificationCollector,
                                    onFinished
                                )
                            }
                        }
                    )
                }

                override fun onSuccess(tag: Any, result: DownloadResult) {
                    if (listener.isCanceled()) {
                        cancelProcess()
                        Logger.i(TAG, "downloadAndCacheFile() success, but listener is canceled! ")
                    } else {
                        Logger.i(TAG, "downloadAndCacheFile() success.")
                        // Renaming runs on a background thread, so updateTexts and the onFinished
                        // callback that follow also run on that thread.
                        ThreadUtil.runInBackground(Runnable {
                            for (tempPath in tempPaths) {
                                val tempFile = File(tempPath)
                                // Recovers the target path by cutting the temporary path at the
                                // suffix that was appended above.
                                val targetPath = tempPath.substring(
                                    0, tempPath.indexOf("_wtptmp")
                                )
                                val targetFile = File(targetPath)
                                if (tempFile.exists()) {
                                    // Deleted first, so the rename is not blocked by an existing
                                    // target file.
                                    if (targetFile.exists()) {
                                        targetFile.delete()
                                    }
                                    tempFile.renameTo(targetFile)
                                }
                                // Every target is recorded, even when its temporary file was
                                // missing and nothing was renamed.
                                modificationCollector.addFileModification(
                                    targetFile,
                                    targetFile
                                )
                            }
                            updateTexts(textParams, component, listener, modificationCollector,onFinished)
                        })

                    }
                }
            })
    }

    /**
     * For each text param, reads the resolved effect JSON, optionally wraps the new text, replaces
     * the configured keys through TextReplaceUtils and writes the result back, recording the path
     * as modified. The first invalid param or failure reports and returns without calling
     * onFinished; effect files written before that stay written. An empty list calls onFinished
     * directly.
     */
    private fun updateTexts(
        textParams: List<ServerOutputCfg.Param>,
        component: T,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector,
        onFinished: () -> Unit,
    ) {
        if (listener.isCanceled()) {
            cancelProcess()
            Logger.i(TAG, "updateText() failed and listener is canceled! ")
            return
        }

        if (textParams.isEmpty()) {
            onFinished()
            return
        }
        for (serverOutputParam in textParams) {
            if (serverOutputParam.content == null) {
                Logger.d(TAG, "param.content == null")
                reportError("content is null", component, listener)
                return
            }
            // Each text param needs an effect file and at least one key to replace; a missing
            // value for either one is reported as a params error.
            if (serverOutputParam.effectPath == null || serverOutputParam.keys.isNullOrEmpty()) {
                Logger.d(TAG, "effectPath=${serverOutputParam.effectPath}")
                Logger.d(TAG, "keysSize=${serverOutputParam.keys?.size ?: 0}")
                reportError("Params error.", component, listener)
                return
            }
            val textPath = resolvePath(serverOutputParam.effectPath)
            var textJson: String
            try {
                textJson = File(textPath!!).readText()
            } catch (e: Exception) {
                Logger.d(TAG, "${serverOutputParam.effectPath} can not convert to json")
                reportError(
                    context.getString(R.string.video_editor_read_file_error),
                    component, listener
                )
                return
            }
            var newText = serverOutputParam.content
            // Wrapping applies only when multiline is 1 and the text is longer than
            // autoWrapLength; for example, 30 characters with autoWrapLength 12 are passed to
            // TextWrapUtils.wrapText, while 10 characters are kept as they are.
            if (
                serverOutputParam.multiline == 1
                && serverOutputParam.content.length > serverOutputParam.autoWrapLength
            ) {
                newText = TextWrapUtils.wrapText(
                    serverOutputParam.content, serverOutputParam.autoWrapLength
                )
            }
            try {
                // replace
                val gson = Gson()
                // Keys are turned into JSON and reparsed because TextReplaceUtils takes a
                // JsonArray.
                val newTokens = gson.toJson(serverOutputParam.keys, MutableList::class.java)
                val jsonParser = JsonParser()
                val tokensJson = jsonParser.parse(newTokens).asJsonArray
                val finalText = TextReplaceUtils.replaceText(
                    newText,
                    jsonParser.parse(textJson),
                    tokensJson
                )
                // The replaced result is serialized with Gson and overwrites the same effect file
                // it was read from.
                File(textPath).writeText(
                    gson.toJson(finalText)
                )
                modificationCollector.addPathModification(textPath, textPath)
            } catch (e: Exception) {
                // Exceptions from parsing, replacing or writing are passed to the exception
                // reporter before the user-facing error is sent.
                VeServices.getInstance().getExceptionReporter().report(e)
                reportError(
                    context.getString(R.string.video_editor_replace_word_fail),
                    component, listener
                )
                return
            }
        }
       onFinished()
    }

    /**
     * Common failure path: logs the material, hands the listener a VideoEditException with the
     * message (plus an optional retry), stops progress delivery and the animation. When task
     * chains are counted as running, it resets the count to zero and clears the loaded state of
     * every multi-path input, so the next execute processes those inputs again.
     */
    private fun reportError(
        msg: String, component: T, listener: InputHandlerListener,
        retryListener: RetryListener? = null
    ) {
        Logger.i(TAG, "materialId${component.getMaterialId()}")
        Logger.i(TAG, "materialName${component.getMaterialName()}")
        Logger.i(TAG, "onError() $msg")
        listener.onError(component, VideoEditException(msg, msg), retryListener)
        currentListener = null

        // cancel fake progress
        ThreadUtil.runOnMainThread{
            fakeProgress.cancel()
        }
        if (activeRequests.get() != 0) {
            activeRequests.set(0)
            resetInputParams(component)
            BiReporter.getInstance().onEvent("ServerApiFailed", "ServerMultiRequestFailed")
        }
    }

    /**
     * Reports 100 directly while currentListener is still set, so the listener sees completion
     * before it is cleared and before the animation is cancelled and finish is called.
     */
    private fun finishProcess() {
        // finish fake progress
        onValueChanged(100)
        currentListener = null
        ThreadUtil.runOnMainThread{
            fakeProgress.cancel()
        }
        finish()
    }

    /**
     * Clears only the first input param of every task in every multi-path bean: file path, size
     * and MD5 are emptied and hadLoaded is set to false, which makes isFirstTaskLoaded false again
     * for all beans.
     */
    private fun resetInputParams(
        component: T
    ) {
        component.getInputBean()?.multiPath?.takeIf { it.isNotEmpty() }?.forEach {
            it?.aiTasks?.takeIf { it.isNotEmpty() }?.forEach { task ->
                task?.serverInputCfg?.params?.get(0)?.inputFilePath = ""
                task?.serverInputCfg?.params?.get(0)?.inputFileSize = 0
                task?.serverInputCfg?.params?.get(0)?.hadLoaded = false
                task?.serverInputCfg?.params?.get(0)?.inputFileMD5 = ""
            }
        }
    }


    /**
     * 假进度每次更新回调
     */
    override fun onValueChanged(value: Int) {
        Logger.i(TAG, "onUpdate $value")
        // After finish, cancel or error, currentListener is null and the tick is dropped.
        currentListener?.onProgress(value)
    }

    /**
     * Gate used by execute: a single bean, or at least one valid multi-path bean.
     */
    private  fun InputBean.shouldProcess(): Boolean = isSingleBean() || multiPath.anyMultiBeanValid()

    /**
     * Requires a non-empty serverAiType and non-empty input and output params; an empty list in
     * either config disables the top-level flow.
     */
    private fun InputBean.hasServerConfig(): Boolean {
        return !TextUtils.isEmpty(this.serverAiType) && serverInputCfg?.params != null && serverOutputCfg?.params != null && serverInputCfg!!.params.size > 0 && serverOutputCfg!!.params.size > 0
    }
    /**
     * Starts progress and runs the task chain from the first task in a coroutine; the later tasks
     * are started one after another by processAiTask's completion callback.
     */
    private fun processNewFlow(
        component: T, inputBean: InputBean, listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        // Resets the counter so the chain's own increments and decrements decide when
        // finishProcess runs.
        activeRequests.set(0)
        // begin fake progress
        ThreadUtil.runOnMainThread{
            currentListener = listener
            fakeProgress.configure(
                0,
                98,
                60 * 1000L,
                this
            )
            fakeProgress.start()
        }
        // The launched coroutine belongs to GlobalScope, not to the runBlocking scope, so
        // runBlocking returns right after the launch and the network work does not hold the
        // calling thread.
        runBlocking {
            GlobalScope.launch {
                val firstTask = inputBean.aiTasks[0]
                processAiTask(0, component, firstTask, inputBean.aiTasks, listener, modificationCollector)
            }
        }
    }

    /**
     * Processes the top-level config on the calling thread in order: prepare inputs, upload files,
     * check for cancellation, request a token, poll, check again, then dispatch outputs. Each step
     * that fails has already reported, so the method just returns. This flow does not touch
     * activeRequests itself.
     */
    private fun processOld(
        component: T,
        inputBean: InputBean,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        // begin fake progress
        ThreadUtil.runOnMainThread{
            currentListener = listener
            fakeProgress.configure(
                0,
                98,
                60 * 1000L,
                this
            )
            fakeProgress.start()
        }
        // The configs are copied before prepareInputs and the polling write paths and results into
        // them.
        val serverInputCfg = inputBean.serverInputCfg.copy()
        val serverOutputCfg = inputBean.serverOutputCfg.copy()
        val serverAiType = inputBean.serverAiType
        if (!prepareInputs(serverInputCfg, component, listener)) { return }
        if (hasFileParam(serverInputCfg) && !uploadFiles(
                serverInputCfg, component, listener
            )
        ) { return }
        if (listener.isCanceled()) {
            cancelProcess()
            return
        }

        // make
        val token = requestResult(serverAiType, serverInputCfg, component, listener) ?: return
        // An empty token is reported as a network error when the device is offline, or as an
        // invalid token otherwise.
        if (TextUtils.isEmpty(token)) {
            if (!NetworkUtils.isNetworkAvailable(RuntimeInfo.sAppContext)) {
                reportError("Network error, Make failed. token null.", component, listener)
            } else {
                BiReporter.getInstance().onEvent("ServerApiFailed", "token_invalid")
                reportError("Make failed. token invalid.", component, listener)
            }
            return
        }

        // query
        if (pollResult(0, token, serverOutputCfg, component, listener)){
        }else{
            return
        }
        if (listener.isCanceled()) {
            cancelProcess()
            return
        }
        // finish fake progress
        onValueChanged(98)

        // The token doubles as the download tag, and finishProcess runs only after all outputs
        // have been written.
        dispatchOutputs(token, serverOutputCfg, component, listener, modificationCollector) { finishProcess() }


    }

    /**
     * Launches one coroutine per bean that has valid tasks and is not yet loaded; each coroutine
     * runs that bean's first task, which then chains the remaining ones. If no bean qualifies, the
     * flow finishes at once.
     */
    private fun processMulti(
        component: T,
        multiBeans: List<InputMultiBean>?,
        listener: InputHandlerListener,
        collector: ModificationCollector
    ) {
        activeRequests.set(0)
        // begin fake progress
        ThreadUtil.runOnMainThread{
            currentListener = listener
            fakeProgress.configure(
                0,
                98,
                60 * 1000L,
                this
            )
            fakeProgress.start()
        }
        // Stays false when every bean is invalid or already loaded, which is the case where
        // nothing is launched.
        var openAIService = false
        runBlocking {
            multiBeans?.forEach { inputMultiBean ->
                if (inputMultiBean.allTasksHaveParams() && !inputMultiBean.isFirstTaskLoaded()) {
                    openAIService = true
                    GlobalScope.launch {
                        // The bean's position in the list is used in error messages, as the "Photo
                        // n" label.
                        val currentIndex = multiBeans.indexOf(inputMultiBean)
                        // Only process first task per multi-bean
                        processAiTask(currentIndex, component, inputMultiBean.aiTasks[0], inputMultiBean.aiTasks, listener, collector)
                    }
                }
            }
        }

        // Without a launched task, no completion callback would ever call finishProcess, so it is
        // called here.
        if (!openAIService) {
            finishProcess()
        }
    }

     /**
      * Runs one AI task: it counts itself as active, prepares and uploads inputs, requests a token
      * using the serverAiType of the first input param, and polls until done. When that param
      * carries its own nested input config, output localPaths are redirected to that config's
      * first file, so the results overwrite the input of a follow-up request. The completion
      * callback chains the next task in the list, then the nested follow-up, or finishes the flow
      * when no chains remain. Returns true once dispatch has started, not when the outputs are
      * complete.
      */
     fun processAiTask(currentIndex: Int, component:T,task: InputMultiBean.AITask, aiTaskList: List<InputMultiBean.AITask>?, listener: InputHandlerListener, modificationCollector: ModificationCollector):Boolean {
        activeRequests.incrementAndGet()
        // Working on a copy lets prepareInputs and uploadFiles fill in paths and URLs without
        // writing them into the task's own config.
        val serverInputCfg = task.serverInputCfg.copy() ?: return false
         // 发起请求
        // prepare inputs
        if (serverInputCfg?.params == null || serverInputCfg.params.isEmpty()) {
            return false
        }
        if (!prepareInputs(serverInputCfg, component, listener)) { return false }
        if (hasFileParam(serverInputCfg) && !uploadFiles(
                serverInputCfg, component, listener
            )
        ) { return false }
        if (listener.isCanceled()) {
            cancelProcess()
            return false
        }
        val outputCfg = task.serverOutputCfg.copy()
        // make
        val token =  requestResult(serverInputCfg.params[0]?.serverAiType!!, serverInputCfg, component, listener) ?: return false
        if (TextUtils.isEmpty(token)) {
            if (!NetworkUtils.isNetworkAvailable(RuntimeInfo.sAppContext)) {
                reportError("Network error, Make failed. token null.", component, listener)
            } else {
                BiReporter.getInstance().onEvent("ServerApiFailed", "token_invalid")
                reportError("Make failed. token invalid.", component, listener)
            }
            return false
        }


            if (pollResult(currentIndex, token, outputCfg, component, listener)) {

            } else {
          return false
            }

            if (listener.isCanceled()) {
                cancelProcess()
                return false
            }
            // The original localPath is kept in localPathCopy before the redirect; a later run of
            // this output config without a nested config restores it.
            if (serverInputCfg.params[0].serverInputCfg != null) {
                outputCfg.params.forEach {
                    it?.apply {
                        localPathCopy = localPath
                    }
                    it?.apply {
                        localPath = serverInputCfg.params[0].serverInputCfg.params[0].localPath
                    }
                }
            } else {
                outputCfg.params.forEach {
                    if (!it?.localPathCopy.isNullOrEmpty()) {
                        it?.apply {
                            localPath = localPathCopy
                        }
                    }
                }
            }

            dispatchOutputs(
                token,
                outputCfg,
                component,
                listener,
                modificationCollector,
                {
                    // 处理下一个任务
                    aiTaskList?.takeIf { it.isNotEmpty() }?.indexOf(task)?.let { index ->
                        if (index != -1 && index < aiTaskList.size - 1) {
                            // The next task runs inside this callback, on the same thread and
                            // before the decrement below, so the counter never drops to zero
                            // between consecutive tasks of one chain.
                            processAiTask(
                                currentIndex, component, aiTaskList[index + 1], aiTaskList, listener, modificationCollector
                            )
                        }
                    }
                    // Example with two text-only tasks: task 0 raises the count to 1, and its
                    // callback starts task 1, which raises it to 2. Task 1's callback lowers it to
                    // 1, then control returns to task 0's callback, which lowers it to 0 and
                    // finishes.
                    activeRequests.decrementAndGet()
                    // A nested input config is run as a follow-up task with no task list, so it
                    // does not chain further list entries and it counts itself as active again.
                    if (serverInputCfg.params[0].serverInputCfg != null) {
                        processAiTask(
                            currentIndex, component, task.copy().apply {
                                this.serverInputCfg = serverInputCfg.params[0].serverInputCfg
                            }, null, listener, modificationCollector
                        )
                    } else {

                        // Only the callback that brings the count to zero, meaning the last
                        // running chain, reports success and calls finishProcess.
                        if (activeRequests.get() == 0) {
                            BiReporter.getInstance().onEvent("ServerApiSuccess", "ServerMultiRequestSuccess")
                            finishProcess()
                        }
                    }
                }
            )
      // The result only tells the caller that dispatch was started; completion is signalled
      // through the callback and the counter.
      return true
    }
}
