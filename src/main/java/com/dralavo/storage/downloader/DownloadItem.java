package com.dralavo.storage.downloader;

/** One file of a batch download: where it came from and where it was written. */
public class DownloadItem {
    public final String url;
    public final String path;

    DownloadItem(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
