/*
 * Converts a downloader RequestResult into a VenusDownloadState for one model type and files
 * directory, keeping the result's path and url. Result state 0 maps to state 1 with scaled
 * progress. Result state 1 maps to state 3 at a fixed 0.85. Result state 2, or any other value,
 * maps to state 2 carrying the result's error.
 */
package com.dralavo.venus

import com.dralavo.storage.downloader.RequestResult
import model.VenusDownloadState

class DownloadStateMapper (
        private val venusFilesDir: String,
        private val venusType: String
) : (RequestResult<String>) -> VenusDownloadState {

    override fun invoke(requestResult: RequestResult<String>):
            VenusDownloadState {
        // The download takes up the first 85% of the overall progress
        return when(requestResult.state) {
            0 -> {
                // A zero or negative total gives progress 0 instead of dividing by it; for
                // example, current 50 of total 200 gives 0.25, which is scaled to 0.2125.
                val progress = if (requestResult.total > 0) {
                    requestResult.current * 1f / requestResult.total
                } else {
                    0f
                }
                VenusDownloadState(requestResult.path, venusFilesDir, venusType, requestResult.url,
                        1, progress * 0.85f)
            }
            1 -> {
                VenusDownloadState(requestResult.path, venusFilesDir, venusType, requestResult.url,
                        3,
                        0.85f)
            }
            2 -> {
                VenusDownloadState(requestResult.path, venusFilesDir, venusType, requestResult.url,
                        2,
                        requestResult.error)
            }
            else -> {
                VenusDownloadState(requestResult.path, venusFilesDir, venusType, requestResult.url,
                        2,
                        requestResult.error)
            }
        }
    }
}
