/*
 * Wraps any throwable in a RequestResult carrying the stored zip path and url, state 2, two zeros
 * and the throwable.
 */
package com.dralavo.venus

import com.dralavo.storage.downloader.RequestResult

class DownloadErrorMapper(
        private val zipPath: String,
        private val url: String
) : (Throwable) -> RequestResult<String?> {

    override fun invoke(throwable: Throwable): RequestResult<String?> {
        return RequestResult(zipPath, url, 2, 0, 0, throwable)
    }
}
