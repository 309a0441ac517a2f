/*
 * Runs a server-side generation step for one input component in a chain of handlers. When the
 * component's InputBean names a server AI type and has both input and output parameters, the flow
 * gathers local text and files, uploads the files, requests a job token, polls until the job ends,
 * downloads the produced files and writes produced text into effect JSON files. It then passes the
 * component to the next handler. After handleBySelf the work runs on a pool thread, while a ticker
 * started on the main thread simulates progress toward 98 and forwards each value through the
 * listener field. Every failure goes through reportError, which clears listener and calls onFail;
 * a cancel detected between steps ends the flow through resetListener without calling the
 * callback.
 */
package com.yy.bi.videoeditor.component;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dralavo.commonutil.thread.ThreadUtil;
import com.dralavo.storage.downloader.BatchDownloadResult;
import com.dralavo.storage.downloader.DownloadListener;
import com.dralavo.storage.downloader.Downloader;
import com.yy.bi.videoeditor.R;
import com.yy.bi.videoeditor.VideoEditException;
import com.yy.bi.videoeditor.bean.VideoEditOptions;
import com.yy.bi.videoeditor.interfaces.VeServices;
import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.pojo.InputBean.ServerInputCfg;
import com.yy.bi.videoeditor.pojo.InputBean.ServerOutputCfg;
import com.yy.bi.videoeditor.serverapi.ServerAPIService;
import com.yy.bi.videoeditor.util.TextReplaceUtils;
import com.yy.bi.videoeditor.utils.FileUtils;
import com.yy.bi.videoeditor.utils.IntAnimationHelper;
import com.yy.bi.videoeditor.utils.TextWrapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import apimodel.ApiResponse;
import apimodel.QueryResponse;
import apimodel.QueryResponse.QueryItem;
import apimodel.UploadResponse;

import com.dralavo.log.Logger;

import tv.athena.util.NetworkUtils;
import tv.athena.util.RuntimeInfo;

/**
 * 服务端算法实现
 */
public class InputServerHandler<T extends BaseInputComponent<?>> extends BaseInputHandler<T> implements IntAnimationHelper.OnValueChangeListener {
    private static final String TAG = "InputServerHandler";

    /**
     * Drives the simulated progress; startTicker registers this handler as its listener, so each
     * value arrives in onValueChanged.
     */
    public IntAnimationHelper progressTicker = new IntAnimationHelper();
    public String baseDir;
    public Context context;
    /**
     * Receives progress values; set at the start of runServerFlow and set to null by
     * resetListener, reportError and finishWithSuccess, after which onValueChanged forwards
     * nothing.
     */
    public InputCallback listener;
    public ServerAPIService apiService;

    /**
     * True only when every part of a server job is present: a non-empty AI type, both configs, and
     * at least one parameter in each; if any part is missing, handleBySelf passes the component
     * straight to the next handler.
     */
    public final boolean isServerProcessable(InputBean inputBean) {
        return !TextUtils.isEmpty(inputBean.serverAiType) && inputBean.serverInputCfg != null && inputBean.serverOutputCfg != null
                && inputBean.serverInputCfg.params != null && inputBean.serverInputCfg.params.size() > 0
                && inputBean.serverOutputCfg.params != null && inputBean.serverOutputCfg.params.size() > 0;
    }

    /**
     * Decides whether uploadLocalFiles must run; an empty parameter list gives false.
     */
    public final boolean hasFileParam(ServerInputCfg serverInputCfg) {
        for (ServerInputCfg.Param param : serverInputCfg.params) {
            if (param.isFileType()) {
                return true;
            }
        }
        return false;
    }

    public InputServerHandler(Context context, String baseDir) {
        // The field keeps the application context rather than whatever context was passed in.
        this.context = context.getApplicationContext();
        this.baseDir = baseDir;
        // May be null; handleBySelf then passes the component on without any server work.
        this.apiService = VeServices.getInstance().getServerAPIService();
    }

    /**
     * 后台线程执行的后台的网络流程
     */
    private void runProcess(BaseInputComponent<?> component, InputBean inputBean, InputCallback callback) {
        // Unchecked cast; handleBySelf only passes on the T it received, so the cast matches at
        // run time.
        runServerFlow((T)component, inputBean, callback);
    }

    /**
     * 暂停动画的开始
     */
    private void stopTicker() {
        progressTicker.cancel();
    }

    private void stopTickerOnComplete() {
        progressTicker.cancel();
    }

    /**
     * 开始根据服务器的时间来反向模拟UI进行动画所需要的时间
     */
    private void startTicker() {
        // Moves from 0 to 98 over 60000 ms; only finishWithSuccess sends 100, and downloadAndCache
        // jumps to 98 directly.
        progressTicker.configure(0, 98, 60 * 1000, this);
        progressTicker.start();
    }

    /**
     * 阻塞循环查询状态，直到成功、失败或取消
     */
    public final boolean queryMakeResult(String token, ServerOutputCfg serverOutputCfg, T component, InputCallback callback) {
        // Blocks the calling pool thread; returns true only when applyMakeResults succeeds, which
        // lets runServerFlow go on to processServerOutput.
        while (true) {
            // Checked before each query, so a cancel during a sleep stops the loop before another
            // request; returns false without calling onFail.
            if (callback.isCanceled()) {
                resetListener();
                return false;
            }

            QueryResponse queryResponse = apiService.query(token);

            // A positive retry means the job is still running, whatever isDone says.
            int retry = queryResponse.getRetrySeconds();

            if (queryResponse.isSuccess()) {
                //服务器还在处理中，再次去获取任务状态
                if (retry > 0) {
                    // Example: a retry of 3 sleeps 3000 ms, then the loop queries again.
                    SystemClock.sleep(retry * 1000);
                } else if (queryResponse.isDone() && (retry <= 0)) {

                    //应用查询下来的状态
                    return applyMakeResults(serverOutputCfg, component, callback, queryResponse.data.result.items);

                } else {
                    // A successful response that neither asks to wait nor is done counts as a
                    // failed job.
                    Logger.d(TAG, "Make failed. " + queryResponse.msg + "(" + queryResponse.code + ").");
                    reportError("Make failed. " + queryResponse.msg + "(" + queryResponse.code + ").", component, callback);
                    VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "query_result_" + queryResponse.code);

                    return false;
                }
            } else {
                // An unsuccessful response ends polling at once; transport or server errors are
                // not retried.
                Logger.d(TAG, "Make failed. " + queryResponse.msg + "(" + queryResponse.code + ").");
                reportError("Make failed. " + queryResponse.msg + "(" + queryResponse.code + ").", component, callback);
                VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "query_result_" + queryResponse.code);

                return false;
            }
        }

    }

    /**
     * Returns the job token, or null after calling reportError; runServerFlow checks whether
     * listener is null to tell this case apart from an empty token.
     */
    public final String requestToken(final String aiType, final ServerInputCfg serverInputCfg, T component, InputCallback callback) {
        ApiResponse apiRes = apiService.requestApi(aiType, serverInputCfg);

        if (!apiRes.isSuccess()) {
            Logger.d(TAG, "request() code=" + apiRes.code + ", msg=" + apiRes.msg);
            reportError("Request error. " + apiRes.msg + "(" + apiRes.code + ").", component, callback);
            VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "request_error_" + apiRes.code);

            return null;
        } else if (apiRes.data == null) {
            Logger.d(TAG, "request() res.data == null");
            reportError("Network error. " + apiRes.msg + "(" + apiRes.code + ").", component, callback);
            VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "request_data_null_" + apiRes.code);

            return null;
        } else {
            return apiRes.data.token;
        }
    }

    /**
     * Uploads each file parameter that has a localPath, one at a time, and stores the returned URL
     * in remoteUrl of the copied config that requestToken later sends. Stops at the first failed
     * upload; files uploaded before it are not undone.
     */
    public final boolean uploadLocalFiles(ServerInputCfg serverInputCfg, T component, InputCallback callback) {
        for (ServerInputCfg.Param param : serverInputCfg.params) {
            if (param.isFileType() && param.localPath != null) {
                File file = new File(param.localPath);

                UploadResponse uploadResponse = apiService.upload(file);

                // Fails if the response is unsuccessful, has no data, or its url is not an http or
                // https URL.
                if (!uploadResponse.isSuccess() || uploadResponse.data == null || !URLUtil.isNetworkUrl(uploadResponse.data.url)) {
                    Logger.d(TAG, "upload() code=" + uploadResponse.code + ", msg=" + uploadResponse.msg);
                    reportError("Failed to upload file.(" + uploadResponse.code + ")", component, callback);
                    VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "upload_error_" + uploadResponse.code);

                    return false;
                } else {
                    param.remoteUrl = uploadResponse.data.url;
                }
            }
        }

        return true;
    }

    @Override
    public void onValueChanged(int progressValue) {
        //更新模拟进度值
        InputCallback listener = this.listener;
        if (listener != null) {
            listener.onProgress(progressValue);
        }
    }

    @Override
    public void handleBySelf(@NonNull T component, final InputCallback callback) {

        // Without a server API service the step is skipped rather than failed.
        if (apiService == null) {
            handleByNext(component, callback);
            return;
        }

        final InputBean inputBean = component.getInputBean();

        //判断当前输入是否需要调用服务端接口
        if (isServerProcessable(inputBean)) {
            Logger.i(TAG, "handleBySelf() runInPoolThread.");

            //在后台线程，进行网络连接
            ThreadUtil.runInPoolThread(() -> runProcess(component, inputBean, callback));

        } else {
            //不需要调用服务端，那么直接返回
            Logger.i(TAG, "handleBySelf() no need to process.");

            // Inputs without a complete server config pass through unchanged.
            handleByNext(component, callback);
        }

    }

    /**
     * 处理服务端的输出的结果
     */
    public final void processServerOutput(String token, ServerOutputCfg serverOutputCfg, T component, InputCallback callback) {

        // Both lists are filled together, so index i of the target paths matches index i of the
        // URLs.
        List<String> downloadFile2Path = new ArrayList<>();
        List<String> downloadUrls = new ArrayList<>();
        List<ServerOutputCfg.Param> downloadTextParams = new ArrayList<>();

        for (ServerOutputCfg.Param param : serverOutputCfg.params) {
            if (param.isFileType()) {
                // The target comes from the output param's localPath resolved against baseDir;
                // remoteUrl was filled in by applyMakeResults.
                downloadFile2Path.add(VideoEditOptions.getResAbsolutePath(baseDir, param.localPath));
                downloadUrls.add(param.remoteUrl);
            } else if (param.isTextType()) {
                downloadTextParams.add(param);
            }
        }
        // Text params are carried along and applied only after the files are in place.
        if (downloadFile2Path.size() > 0) {
            downloadAndCache(token, downloadFile2Path, downloadUrls, downloadTextParams, component, callback);

        } else {
            //没有下载任何流程，那么直接更新本地的配置文件和效果就好了
            updateText(downloadTextParams, component, callback);
        }
    }

    /**
     * 下载服务端返回的文件，并且覆盖当前的输入的配置文件
     */
    public final void downloadAndCache(String token, List<String> downloadFile2Path, List<String> downloadUrls, List<ServerOutputCfg.Param> downloadTextParams, T component, InputCallback callback) {
        //下载前，先进度调整到98
        onValueChanged(98);

        // Downloads go to sibling paths ending in "_wtptmp", so the existing targets stay as they
        // are until the batch succeeds and finishDownload swaps them in. Example: "res/a.png"
        // downloads to "res/a.png_wtptmp".
        final List<String> waitMoveFiles = new ArrayList<>();
        for (String path : downloadFile2Path) {
            waitMoveFiles.add(path + "_wtptmp");
        }

        // The job token is also the batch task key, which onFailure passes to removeTask.
        Downloader.downloadFiles(token, downloadUrls, waitMoveFiles, new DownloadListener<BatchDownloadResult>() {
            @Override
            public void onSuccess(Object token, BatchDownloadResult fileResults) {
                // After a cancel, the temp files are left in place and the callback is not called.
                if (callback.isCanceled()) {
                    resetListener();
                    Logger.i(TAG, "downloadAndCacheFile() success, but listener is canceled! ");
                    return;
                }

                Logger.i(TAG, "downloadAndCacheFile() success.");

                // Moves the file renames and JSON rewrites onto a pool thread.
                ThreadUtil.runInPoolThread(() -> finishDownload(waitMoveFiles, downloadTextParams, component, callback));
            }

            @Override
            public void onFailure(Object token, BatchDownloadResult fileResults) {
                if (callback.isCanceled()) {
                    resetListener();
                    Logger.i(TAG, "downloadAndCacheFile() failed and listener is canceled! ");
                    return;
                }

                Downloader.removeTask(token);

                Logger.d(TAG, "downloadAndCacheFile() failed. " + fileResults.error.getMessage());

                reportError("Network error, download failed.", component, callback);
                // Reports the error's class name, so events are grouped by error type.
                VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "network_" + fileResults.error.getClass().getName());

            }
        });

    }


    /**
     * 文件下载完毕，更新文件名字，并且覆盖配置文件
     */
    private void finishDownload(List<String> tempFilePaths, List<ServerOutputCfg.Param> textParams, T component, InputCallback callback) {

        //重命名和覆盖目标路径的文件
        for (String tempFilePath : tempFilePaths) {
            File tmpFile = new File(tempFilePath);
            // Strips the suffix at its last occurrence: "res/a.png_wtptmp" becomes "res/a.png".
            File targetFile = new File(tempFilePath.substring(0, tempFilePath.lastIndexOf("_wtptmp")));

            // A missing temp file is skipped without an error, leaving the old target in place.
            if (tmpFile.exists()) {
                if (targetFile.exists()) {
                    // The old target is deleted first because File.renameTo can fail when the
                    // destination exists.
                    targetFile.delete();
                }

                tmpFile.renameTo(targetFile);
            }
        }

        //先更新最新的产物文件
        updateText(textParams, component, callback);
    }

    /**
     * 应用服务端生成结果
     */
    public final boolean applyMakeResults(ServerOutputCfg serverOutputCfg, T component, final InputCallback callback, List<QueryItem> resultList) {

        //更新所需参数列表
        //本地OutputCfg的文件参数列表
        for (ServerOutputCfg.Param param : serverOutputCfg.params) {
            //根据本地的参数名称，去服务器的QueryItem中一一对应，找到最后吐出的地址
            for (QueryItem queryRes : resultList) {
                // Names are compared without regard to case, and only the first matching item is
                // used; a local param with no matching item keeps the values from its config copy.
                if (param.name.equalsIgnoreCase(queryRes.name)) {
                    if (queryRes.isSuccess()) {

                        if (param.isTextType()) {
                            param.content = queryRes.value;									//直接赋值文案
                        } else if (param.isFileType()) {
                            // File results are stored in remoteUrl, which processServerOutput then
                            // downloads.
                            param.remoteUrl = queryRes.value;
                        }
                    } else {
                        // Any matched item that failed aborts the whole result, even if earlier
                        // params were already updated.
                        Logger.d(TAG, "Make failed. makeCode=" + queryRes.code);
                        reportError("Make Failed(" + queryRes.code + ")", component, callback);
                        VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "make_code_" + queryRes.code);

                        return false;
                    }
                    break;
                }
            }

        }

        return true;
    }

    /**
     * 静默状态下，更新Text类型的字段，这个时候需要解析Json文件，并且R/W配置文件
     */
    public final void updateText(List<ServerOutputCfg.Param> textParams, T component, InputCallback callback) {
        if (callback.isCanceled()) {
            resetListener();
            Logger.i(TAG, "updateText() failed and listener is canceled! ");
            return;
        }

        // With no text params, success is reported at once.
        final int size = textParams.size();
        if (size <= 0) {
            finishWithSuccess(component, callback);
            return;
        }

        for (ServerOutputCfg.Param param : textParams) {
            //无法获取到文案，那么就没办法替换，直接报错
            if (param.content == null) {
                Logger.d(TAG, "param.content == null");
                reportError("content is null", component, callback);
                return;
            }

            //无法获取到目标文件，也没办法替换，直接报错
            if (param.effectPath == null || param.keys == null || param.keys.size() <= 0) {
                Logger.d(TAG, "effectPath=" + param.effectPath);
                Logger.d(TAG, "keysSize=" + (param.keys == null ? 0 : param.keys.size()));
                reportError("Params error.", component, callback);
                return;
            }

            //效果配置文件的绝对路径
            String jsonFilePath = VideoEditOptions.getResAbsolutePath(baseDir, param.effectPath);
            // A null result means the file could not be read; this is handled just below.
            String json = FileUtils.readFileToString(jsonFilePath);

            //读取json文件失败
            if (null == json) {
                Logger.d(TAG, param.effectPath + " can not convert to json");
                reportError(context.getString(R.string.video_editor_read_file_error), component, callback);

                return;
            }

            String content = param.content;

            // Wraps only when multiline is 1 and the text is longer than autoWrapLength. Example:
            // with an autoWrapLength of 10, a 15-character text is wrapped and a 10-character one
            // is kept.
            if (param.multiline == 1 && param.content.length() > param.autoWrapLength) {
                content = TextWrapUtils.TextWrapper.wrapText(param.content, param.autoWrapLength);
            }

            try {
                Gson gson = new Gson();
                JsonParser jsonParser = new JsonParser();
                // keys is serialised and parsed again to get the JsonArray form that
                // TextReplaceUtils.replaceText takes.
                JsonArray keyJson = jsonParser.parse(gson.toJson(param.keys, List.class)).getAsJsonArray();
                JsonElement json1 = jsonParser.parse(json);

                json1 = TextReplaceUtils.replaceText(content, json1, keyJson);

                // Overwrites the effect file in place; files of earlier params in the loop are
                // already written, so a later failure leaves a partial update.
                FileUtils.writeStringToFile(jsonFilePath, gson.toJson(json1));
            } catch (Exception e) {
                // Any parse, replace or write error goes to the exception reporter and ends the
                // flow with a localized message.
                VeServices.getInstance().getExceptionReporter().report(e);
                reportError(context.getString(R.string.video_editor_replace_word_fail), component, callback);
                return;
            }

        }

        // Reached only when every text param has been written.
        finishWithSuccess(component, callback);
    }

    /**
     * Used on cancel: stops progress forwarding and cancels the ticker on the main thread, where
     * startTicker started it, without calling the callback.
     */
    public final void resetListener() {
        listener = null;
        ThreadUtil.runOnMainThread(this::stopTicker);
    }

    public final void reportError(String error, T component, final InputCallback callback) {
        Logger.i(TAG, "materialId" + component.materialId);
        Logger.i(TAG, "materialName" + component.materialName);

        Logger.i(TAG, "onError() " + error);
        // Clearing listener before onFail means onValueChanged forwards no further values.
        listener = null;
        // The same text is used for both arguments of VideoEditException.
        callback.onFail(component, new VideoEditException(error, error));
    }

    public final void finishWithSuccess(T component, InputCallback callback) {
        // Sends 100 before clearing listener, because onValueChanged drops values once listener is
        // null.
        onValueChanged(100);
        listener = null;
        ThreadUtil.runOnMainThread(this::stopTickerOnComplete);
        if (null != callback) {
            handleByNext(component, callback);
        }
    }

    /**
     * InputBean 和 用户设置的模版进行文字的合并，并检查输入文件是否存在
     */
    public final boolean prepareData(ServerInputCfg serverInputCfg, T component, InputCallback callback) {
        // Fills the copied input config. Text params take the text of an InputStringComponent, and
        // file params get an absolute path that must exist; other params are left as they are.
        for (ServerInputCfg.Param param : serverInputCfg.params) {
            if (param.isTextType() && (component instanceof InputStringComponent)) {

                param.content = ((InputStringComponent) component).getText();

                continue;
            }

            if (param.isFileType()) {
                String filePath = VideoEditOptions.getResAbsolutePath(baseDir, param.localPath);
                File inputFile = new File(filePath);
                // A missing input file ends the flow before any network call.
                if (!inputFile.exists()) {
                    Logger.d(TAG, "prepareData() file not exist");
                    reportError(filePath + " is not Exist, please check it.", component, callback);
                    return false;
                }

                // The absolute path replaces localPath, so uploadLocalFiles opens the resolved
                // file.
                param.localPath = filePath;
            }
        }
        return true;
    }

    /**
     * 后台的网络流程
     */
    public final void runServerFlow(T component, InputBean inputBean, InputCallback callback) {
        //设置当前的回调监听
        this.listener = callback;

        //切换到主线程启动动画
        ThreadUtil.runOnMainThread(this::startTicker);

        //拷贝出输入参数Cfg(需要进行替换的)
        ServerInputCfg serverInputCfg = inputBean.serverInputCfg.copy();

        //请求的参数预处理
        if (!prepareData(serverInputCfg, component, callback)) {
            // prepareData has already called reportError, so the flow just stops.
            return;
        }

        //有的参数需要文件，先进行上传
        if (hasFileParam(serverInputCfg)) {
            //调用上传
            if (!uploadLocalFiles(serverInputCfg, component, callback)) {
                // uploadLocalFiles has already called reportError.
                return;
            }
        }

        // Checked after the uploads and before the server job is started.
        if (callback.isCanceled()) {
            resetListener();
            return;
        }

        //本地输出Cfg，用来同步服务端的输出targetCfg的记录
        ServerOutputCfg serverOutputCfg = inputBean.serverOutputCfg.copy();
        // The output config above is copied, so applyMakeResults writes results into a per-run
        // copy rather than into the InputBean's config.
        String token = requestToken(inputBean.serverAiType, serverInputCfg, component, callback);
        if (TextUtils.isEmpty(token)) {
            // reportError clears the listener, so a null listener means requestToken already reported.
            if (listener == null) {
                return;
            }
            //无网络
            if (!NetworkUtils.isNetworkAvailable(RuntimeInfo.getSAppContext())) {
                // An empty token with no earlier report is put down to the network when none is
                // available, and to an invalid token otherwise.
                reportError("Network error, Make failed. token null.", component, callback);
            } else {
                //其他
                VeServices.getInstance().getEventReporter().reportEvent("ServerApiFailed", "token_invalid");
                reportError("Make failed. token invalid.", component, callback);
            }
            return;
        }

        //接口返回成功，等待服务器去处理任务
        if (!queryMakeResult(token, serverOutputCfg, component, callback)) {
            // queryMakeResult has already handled both failure and cancellation.
            return;
        }

        // Polling can take long, so cancellation is checked again before downloading.
        if (callback.isCanceled()) {
            resetListener();
            return;
        }

        //在里面，已经处理掉了所有的情况
        processServerOutput(token, serverOutputCfg, component, callback);
    }
}
