package com.dralavo.storage.downloader;

import java.util.List;

/** Outcome of downloading several files as one task: the target paths, or the first error. */
public class BatchDownloadResult {
    public final List<String> paths;
    public final Throwable error;

    BatchDownloadResult(List<String> paths, Throwable error) {
        this.paths = paths;
        this.error = error;
    }
}
