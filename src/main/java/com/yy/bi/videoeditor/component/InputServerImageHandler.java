/*
 * Runs server-side image processing for an image input. When the InputBean names a server style
 * and an output path and the component's image file exists, it uploads the image, asks the service
 * for a job token, and polls the job every 3 seconds for about 30 seconds at most. It then
 * downloads the finished image to the output path under baseDir. The work runs on a pool thread:
 * success passes the component to the next handler from the download callback, each failure calls
 * onFail, and a cancel just stops without calling the callback. A missing service, or an input
 * that does not qualify, goes straight to the next handler.
 */
package com.yy.bi.videoeditor.component;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.dralavo.commonutil.thread.ThreadUtil;
import com.dralavo.storage.downloader.DownloadListener;
import com.dralavo.storage.downloader.DownloadResult;
import com.dralavo.storage.downloader.Downloader;
import com.yy.bi.videoeditor.VideoEditException;
import com.yy.bi.videoeditor.bean.VideoEditOptions;
import com.yy.bi.videoeditor.interfaces.VeServices;
import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.serviceimage.ServerImageModels;
import com.yy.bi.videoeditor.serviceimage.ServerImageService;

import java.io.File;

import com.dralavo.log.Logger;

import tv.athena.util.NetworkUtils;

/**
 * Description: 处理服务器推图片的功能。
 *
 * <p>
 *
 * 图片AI -> 推送图片给服务器 -> 服务器处理图片，返回处理好的图片地址 ->
 * 下载结果到本地 -> 回调InputCallback
 */
public class InputServerImageHandler extends BaseInputHandler<InputImageComponent> {
    private static final String TAG = "InputServerImageHandler";
    public String baseDir;
    public Context context;
    /**
     * May be null; handleBySelf then skips this step.
     */
    public ServerImageService imageService;

    public InputServerImageHandler(Context context, String baseDir) {
        this.context = context.getApplicationContext();
        this.baseDir = baseDir;
        this.imageService = VeServices.getInstance().getServerImageService();
    }

    /**
     * 判断当前输入参数InputBean是否需要调用服务端接口
     * inputBean 中的serverStyle和serverPath都有值，
     */
    public final boolean needsServerImage(InputBean inputBean) {
        Logger.i(TAG, "serverStyle=" + inputBean.serverStyle + ", serverPath=" + inputBean.serverPath);
        // Both fields must be non-empty; if either is empty, server work is skipped.
        return !TextUtils.isEmpty(inputBean.serverStyle) && !TextUtils.isEmpty(inputBean.serverPath);
    }

    /**
     * 后台线程执行的后台的网络流程
     */
    private void runImageFlow(InputBean inputBean, File inputImageFile, InputImageComponent component, InputCallback callback) {
        // The result path is serverPath resolved against baseDir.
        File picOutputFile = new File(VideoEditOptions.getResAbsolutePath(baseDir, inputBean.serverPath));

        process(inputImageFile, picOutputFile, component, callback);
    }

    @Override
    public void handleBySelf(@NonNull InputImageComponent component, InputCallback callback) {

        if (imageService == null) {
            handleByNext(component, callback);
            return;
        }

        final InputBean inputBean = component.getInputBean();

        //判断当前输入是否需要调用服务端接口
        if (needsServerImage(inputBean)) {
            Logger.i(TAG, "handleBySelf() needServerImage.");

            Uri inputImageUri = component.getImageUri();
            // The image is read from the URI's path; a null URI or a path that does not exist
            // falls through to the next handler.
            final File inputImageFile = inputImageUri != null ? new File(inputImageUri.getPath()) : null;
            if (inputImageFile != null && inputImageFile.exists() && imageService != null) {
                Logger.i(TAG, "handleBySelf() runInPoolThread.");
                //在后台线程，进行网络连接
                ThreadUtil.runInPoolThread(() -> runImageFlow(inputBean, inputImageFile, component, callback));
                return;

            } else {
                // Only logged; the code then falls through to handleByNext, so a missing image is
                // not reported as a failure.
                Logger.i(TAG, "handleBySelf() inputImageFile=" + inputImageFile);
                Logger.i(TAG, "handleBySelf() mService=" + imageService);
            }
        }

        Logger.i(TAG, "handleBySelf() no need server image.");
        handleByNext(component, callback);

    }

    /**
     * 上传图片 -> 服务端生成 -> 轮询结果 -> 下载结果图片到本地
     */
    public final void process(File inputImageFile, File picOutputFile, @NonNull InputImageComponent component, InputCallback callback) {
        Logger.i(TAG, "process() uploadImage start.");
        // 1.上传图片到服务器
        String url = imageService.uploadImage(inputImageFile);

        //取消时停止当前线程后续的所有操作
        if (callback.isCanceled()) {
            Logger.i(TAG, "process() cancel after uploadImage");
            return;
        }

        // 上传失败，Callback
        if (url == null || !URLUtil.isNetworkUrl(url)) {
            VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerFailed", "上传图片失败");
            // The network check only chooses the message; both branches fail.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                Logger.i(TAG, "process() Upload image failed! Network is not available.");
                callback.onFail(component, new VideoEditException("Upload image failed! Network is not available.", "Upload image failed."));
            } else {
                Logger.i(TAG, "process() Upload image failed! Network is available.");
                callback.onFail(component, new VideoEditException("Upload image failed.", "Upload image failed!"));
            }
            return;
        }

        // 2.获取token
        Logger.i(TAG, "process() makeImageByServer start." + url);
        String token = imageService.makeImageByServer(url, component.getInputBean().serverStyle);

        if (callback.isCanceled()) {
            Logger.i(TAG, "process() cancel after makeImageByServer");
            return;
        }

        // A null token means no job was created.
        if (token == null) {
            VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerFailed", "获取token失败");
            Logger.i(TAG, "process() Failed to get image from server!");
            callback.onFail(component, new VideoEditException("Failed to get image from server", "Failed to get image from server!"));
            return;
        }

        //3. 轮询等待任务查询
        Logger.i(TAG, "process() queryServerImageState start.");
        ServerImageModels.ServerImageState msgState = null;
        long startTime = System.currentTimeMillis();
        // count only feeds the log line.
        int count = 1;
        while (true) {
            Logger.i(TAG, "process() queryServerImageState count=" + count);
            count++;

            if (callback.isCanceled()) {
                Logger.i(TAG, "process() queryServerImageState is canceled");
                return;
            }

            msgState = imageService.queryServerImageState(token);

            // Checked both before and after the blocking query, so a cancel during the request
            // stops the flow before it sleeps or downloads.
            if (callback.isCanceled()) {
                Logger.i(TAG, "process() queryServerImageState is canceled");
                return;
            }

            // Stops once 30 s have passed since polling began, or once a non-null state with a
            // non-zero status arrives; a null state keeps polling. Example with instant queries:
            // queries run at about 0, 3, … 30 s, about eleven in all, and the last state is still
            // inspected below.
            if (System.currentTimeMillis() - startTime >= 30 * 1000 || msgState != null && msgState.status != 0) {
                break;
            }

            // Waits 3 s between queries; the cancel check runs only after waking.
            SystemClock.sleep(3 * 1000);
        }

        // 任务超时
        if (msgState == null || msgState.status == 0) {
            VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerFailed", "超时");
            Logger.i(TAG, "process() queryServerImageState timeout and abort");
            callback.onFail(component, new VideoEditException("Get image from server timeout", "Get image from server timeout!"));
        } else if (msgState.status == 1) { // 任务已完成

            // 任务成功，但是服务器返回了一个异常的图片路径
            if (!URLUtil.isNetworkUrl(msgState.imageUrl)) {
                VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerFailed", "url不正确");
                Logger.i(TAG, "process() queryServerImageState Get empty image url from server.");
                callback.onFail(component, new VideoEditException("Get empty image url from server.", "Get empty image url from server."));
                return;
            }

            //4. 下载结果图片到本地
            Logger.i(TAG, "process() result " + msgState);

            // Removes any earlier download under this component's tag before a new one targets the
            // same output file.
            Downloader.removeByTag(component.getTag());

            //4.2 下载服务器上的图片
            Downloader.downloadFile(component.getTag(), msgState.imageUrl, picOutputFile.getAbsolutePath(), new DownloadListener<DownloadResult>() {
                @Override
                public void onSuccess(Object key, DownloadResult fileResult) {
                    // The task is removed before the cancel check, so a cancelled run still frees
                    // its entry.
                    Downloader.removeTask(key);

                    if (callback.isCanceled()) {
                        Logger.i(TAG, "process() download image success, but listener is canceled! ");
                        return;
                    }

                    // Success is decided by the output file existing, not by the result object.
                    if (picOutputFile.exists()) {
                        Logger.i(TAG, "process() download image success.");
                        // Continues the chain on whatever thread the downloader calls back on.
                        handleByNext(component, callback);
                        VeServices.getInstance().getEventReporter().onEvent("ServerImageHandlerSuccess");
                    } else {
                        Logger.i(TAG, "process() download image not exist.");
                        callback.onFail(component, new VideoEditException("Failed to download image from server", "Downloaded image not found"));
                    }
                }

                @Override
                public void onFailure(Object key, DownloadResult fileResults) {
                    Downloader.removeTask(key);

                    Logger.e(TAG, "process() download image failed.", fileResults.error);

                    VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerFailed", "下载图片失败");
                    // Falls back to a fixed text when the result carries no error.
                    VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerDownloadResult", fileResults.error == null ? "未知错误" : fileResults.error.getMessage());

                    callback.onFail(component, new VideoEditException("Failed to download image from server", "Failed to download image from server"));
                }
            });
        } else { // 服务器任务失败
            VeServices.getInstance().getEventReporter().reportEvent("ServerImageHandlerFailed", "错误码" + msgState.status);
            Logger.i(TAG, "process() queryServerImageState failed makeCode=" + msgState.status);
            // Any status other than 0 or 1 is reported with the service's message for that code
            // and the code itself.
            callback.onFail(component, new VideoEditException("Get image from server failed." + imageService.getMsgByCode(msgState.status) + "(" + msgState.status + ")", "Get image from server failed(" + msgState.status + ")"));
        }
    }


}
