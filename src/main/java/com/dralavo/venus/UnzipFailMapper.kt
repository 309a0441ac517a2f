/*
 * Wraps a throwable in a VenusDownloadState with state code 5 and progress value 0.88, for the
 * stored path, directory, type and url.
 */
package com.dralavo.venus

import model.VenusDownloadState

 class UnzipFailMapper (
        private val zipPath: String,
        private val venusFilesDir: String,
        private val venusType: String,
        private val url: String
): (Throwable) -> VenusDownloadState {

    override fun invoke(throwable: Throwable) = VenusDownloadState(
            zipPath, venusFilesDir, venusType, url, 5, 0.88f, throwable)
}
