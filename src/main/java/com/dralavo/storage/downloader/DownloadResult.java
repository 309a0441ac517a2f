package com.dralavo.storage.downloader;

/** State of one file download: progress from 0 to 1 while running, then success or the error. */
public class DownloadResult {
    public final String url;
    public final String filePath;
    public final Throwable error;
    public final float progress;
    private final boolean success;

    public DownloadResult(String url, String filePath, Throwable error) {
        this(url, filePath, error, 0f, false);
    }

    DownloadResult(String url, String filePath, Throwable error, float progress, boolean success) {
        this.url = url;
        this.filePath = filePath;
        this.error = error;
        this.progress = progress;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
