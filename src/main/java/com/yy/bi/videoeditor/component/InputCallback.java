package com.yy.bi.videoeditor.component;

import com.yy.bi.videoeditor.VideoEditException;

/**
 * 输入组件回调
 *
 */
public interface InputCallback {
    void onStart();

    /**
     * 输入组件执行完成后回调
     *
     * @param component 执行的输入组件
     * @param handler 用于执行的处理程序
     * @param success 执行结果
     */
    void onComplete(BaseInputComponent<?> component, BaseInputHandler<?> handler, boolean success);
    /**
     * Handlers call this instead of completing; after it, no completion is reported for that run.
     */
    void onFail(BaseInputComponent<?> component, VideoEditException error);
    void onProgress(int percent);

    /**
     * 是否已取消
     * @return 已取消时返回 true
     */
    boolean isCanceled();
    void onCancel();
}
