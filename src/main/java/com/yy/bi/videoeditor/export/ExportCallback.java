package com.yy.bi.videoeditor.export;

import java.util.Map;

import io.reactivex.disposables.Disposable;

/** What an export tells its caller: progress in percent, then the result with extra values, or the failure. */
public abstract class ExportCallback<T> {
    public abstract void onProgress(int progress);

    public abstract void onSuccess(T result, Map<String, String> resultMap);

    public abstract void onFailure(Throwable e);

    /** The export started; disposing it cancels the export. */
    public void onSubscribe(Disposable d) {
    }

    public void onExportMessage(String event) {
    }
}
