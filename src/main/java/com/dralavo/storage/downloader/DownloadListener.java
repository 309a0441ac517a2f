package com.dralavo.storage.downloader;

import io.reactivex.disposables.Disposable;

/** Callbacks of one download task, on the main thread; {@code key} is the task's key. */
public interface DownloadListener<T> {
    default void onSubscribe(Object key, Disposable disposable) {
    }

    default void onLoading(Object key, T progress) {
    }

    void onSuccess(Object key, T result);

    void onFailure(Object key, T result);
}
