package com.dralavo.storage.downloader

/** A request's state (0 running, 1 done, 2 failed) with its byte counts and error. */
class RequestResult<T>(
    val path: T,
    val url: String,
    val state: Int,
    val current: Long,
    val total: Long,
    val error: Throwable?
)
