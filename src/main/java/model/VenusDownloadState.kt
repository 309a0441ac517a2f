package model

/** A step of one model's download or unzip: the state codes are VenusModelBean's. */
data class VenusDownloadState(
    val zipFilePath: String,
    val venusFileDir: String,
    val venusType: String,
    val url: String,
    var state: Int,
    var progress: Float = 0f,
    val error: Throwable? = null
) {
    constructor(zipFilePath: String, venusFileDir: String, venusType: String, url: String, state: Int, error: Throwable?) :
            this(zipFilePath, venusFileDir, venusType, url, state, 0f, error)
}
