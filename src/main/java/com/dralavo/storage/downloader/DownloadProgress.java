package com.dralavo.storage.downloader;

/** Progress of a download of {@code data}: bytes so far of the total, progress from 0 to 1, or the error. */
public class DownloadProgress<T> {
    public final T data;
    public final long downloaded;
    public final long total;
    public final float progress;
    public final Throwable error;

    public DownloadProgress(T data, long downloaded, long total, float progress, Throwable error) {
        this.data = data;
        this.downloaded = downloaded;
        this.total = total;
        this.progress = progress;
        this.error = error;
    }
}
