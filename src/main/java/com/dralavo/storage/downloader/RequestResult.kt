package com.dralavo.storage.downloader

/**
 * A request's progress towards its result T (for a download, the file at path): state 0 running
 * (current of total bytes), 1 done, 2 failed with error.
 */
class RequestResult<T>(
    val path: String,
    val url: String,
    val state: Int,
    val current: Long,
    val total: Long,
    val error: Throwable? = null
)
