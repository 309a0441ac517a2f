package com.yy.bi.videoeditor.export;

import java.util.Map;

/** What an export tells its caller: progress in percent, then the result with extra values, or the failure. */
public abstract class ExportCallback<T> {
    public abstract void onProgress(int progress);

    public abstract void onSuccess(T result, Map<String, String> resultMap);

    public abstract void onFailure(Throwable e);
}
