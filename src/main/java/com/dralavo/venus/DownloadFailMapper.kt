/*
 * Wraps a throwable in a VenusDownloadState built from the stored zip path, files directory, type
 * and url, with state code 5.
 */
package com.dralavo.venus

import model.VenusDownloadState

class DownloadFailMapper(
        private val zipPath: String,
        private val venusFilesDir: String,
        private val venusType: String,
        private val url: String
): (Throwable) -> VenusDownloadState {

    override fun invoke(throwable: Throwable) = VenusDownloadState(
            zipPath, venusFilesDir, venusType, url, 5, throwable)
}
