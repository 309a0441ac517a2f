/*
 * Fills an input slot's video file from the user's choice. A path ending in .mp4 is copied
 * straight to the target. Any other path is treated as an image, turned into a temporary mp4 by
 * MediaTranscoder, and then copied, with the converter's end and error events moved to the main
 * thread. The imageConverter field is created on demand and released and nulled after each end or
 * error, so each conversion gets a fresh one.
 */
package com.yy.bi.videoeditor.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dralavo.commonutil.util.FileUtils;
import com.ycloud.api.process.MediaProcessListener;
import com.yy.bi.videoeditor.R;
import com.yy.bi.videoeditor.VideoEditException;
import com.yy.bi.videoeditor.bean.VideoEditOptions;
import com.yy.bi.videoeditor.interfaces.VeServices;
import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.util.MediaTranscoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.dralavo.log.Logger;

/**
 * 处理视频输入，非 mp4 的输入会先由图片转成视频。
 */
public class InputVideoExHandler extends BaseInputHandler<InputVideoExComponent> {
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private String resDir;
    private MediaTranscoder imageConverter;

    public InputVideoExHandler(Context context, String workspaceCacheDir) {
        this.context = context.getApplicationContext();
        this.resDir = workspaceCacheDir;
    }

    @Override
    public void handle(@NonNull InputVideoExComponent component, final InputCallback callback) {
        final InputBean input = component.getInputBean();
        String videoPath = component.getSelectedPath();
        if (videoPath == null) {
            finish(component, callback);
            return;
        }

        File target = new File(VideoEditOptions.getResAbsolutePath(resDir, input.path));
        FileUtils.prepareFile(target);

        if(isMp4(videoPath)) {
            copyVideo(component, callback, input, videoPath, target);
        } else {
            convertImageToVideo(component, callback, input, videoPath, target);
        }
    }

    /**
     * Only the extension decides, case-insensitively. For example, "clip.MP4" counts as mp4 and
     * "clip.mov" does not.
     */
    private boolean isMp4(String videoPath) {
        if (videoPath == null) {
            return false;
        } else {
            return videoPath.toLowerCase().endsWith(".mp4");
        }
    }

    private void convertImageToVideo(@NonNull InputVideoExComponent component, final InputCallback callback, final InputBean input, String imagePath, final File target) {
        if (imageConverter == null) {
            imageConverter = new MediaTranscoder();
        }
        // The component's hash keeps temporary names apart between components in the same
        // workspace. Width, height and maxLength come from the input configuration.
        final String tmpVideoPath = VideoEditOptions.getResAbsolutePath(resDir, "img_to_video_wtp_" + component.hashCode() + ".mp4");
        Logger.info("InputVideoExHandler", "imagePath=" + imagePath + ", target" + (target == null ? "" : target.getAbsolutePath()) + ", tmpVideoPath=" + tmpVideoPath);
        imageConverter.setMediaListener(new MediaProcessListener() {
            @Override
            public void onProgress(float v) {
            }

            @Override
            public void onError(final int errorCode, final String message) {
                // Reported on the converter's own thread, before the main-thread handling is
                // posted.
                VeServices.getInstance().getExceptionReporter().report(new Exception("imageToVideo failed. i=" + errorCode + ",s=" + message));
                mainHandler.post(() -> handleConversionError(callback, component, errorCode, message));
            }

            @Override
            public void onExtraInfo(int i, String s) {
            }

            @Override
            public void onEnd() {
                mainHandler.post(() -> finishConversion(callback, component, input, tmpVideoPath, target));
            }
        });
        imageConverter.imageToVideo(imagePath, input.width, input.height, input.maxLength, tmpVideoPath);
    }

    /**
     * 图片转视频完成后在主线程调用：未取消时把生成的视频拷贝到目标文件，然后释放转换器。
     *
     * @param callback 用于检查是否取消的回调
     * @param component 输入组件
     * @param input 输入配置
     * @param videoPath 生成的视频文件路径
     * @param videoFile 目标文件
     */
    private void finishConversion(InputCallback callback, InputVideoExComponent component, InputBean input, String videoPath, File videoFile) {
        // When the run was canceled, the temporary video is not copied and neither finish nor
        // onFail is called.
        if (!callback.isCanceled()) {//取消了就不需要拷贝video了
            copyVideo(component, callback, input, videoPath, videoFile);
        }

        // Released after the copy, so the next conversion creates a new converter.
        if (imageConverter != null) {
            imageConverter.release();
            imageConverter = null;
        }
    }

    /**
     * Finishes only after the copy succeeds. The suffixes (1), (2) and (3) mark a missing file,
     * another I/O error and any other exception.
     */
    private void copyVideo(@NonNull InputVideoExComponent component, final InputCallback callback, final InputBean input, String videoPath, final File target) {
        try {
            com.yy.bi.videoeditor.utils.FileUtils.copyFile(new File(videoPath), target);
            finish(component, callback);
        } catch (FileNotFoundException e) {
            VeServices.getInstance().getExceptionReporter().report(e);
            String desc = context.getString(R.string.video_editor_copy_video_fail) + "(1)";
            callback.onFail(component, new VideoEditException(desc, e));
        } catch (IOException e) {
            VeServices.getInstance().getExceptionReporter().report(e);
            String desc = context.getString(R.string.video_editor_copy_video_fail) + "(2)";
            callback.onFail(component, new VideoEditException(desc, e));
        } catch (Exception e) {
            VeServices.getInstance().getExceptionReporter().report(e);
            String desc = context.getString(R.string.video_editor_copy_video_fail) + "(3)";
            callback.onFail(component, new VideoEditException(desc, e));
        }
    }

    /**
     * 图片转视频失败后在主线程调用：未取消时回调失败，然后释放转换器。
     *
     * @param callback 用于检查是否取消的回调
     * @param component 输入组件
     * @param errorCode 转换错误代码
     * @param message 转换错误文本
     */
    private void handleConversionError(InputCallback callback, InputVideoExComponent component, int errorCode, String message) {
        // Both branches build the same description. Only the detail differs, with the converter's
        // error info when the converter still exists.
        if (!callback.isCanceled()) {
            String desc;

            if (imageConverter != null) {
                desc = "handleImageType(" + errorCode + ")," + message;
                callback.onFail(component, new VideoEditException(desc, "failed to convert image to video:" + imageConverter.getErrorInfo()));
            } else {
                desc = "handleImageType(" + errorCode + ")," + message;
                callback.onFail(component, new VideoEditException(desc, "failed to convert image to video:"));
            }
        }

        if (imageConverter != null) {
            imageConverter.release();
            imageConverter = null;
        }
    }

}
