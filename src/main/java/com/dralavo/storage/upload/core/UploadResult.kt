package com.dralavo.storage.upload.core

/** Outcome of uploading the file at [path]: the URL it is served from when [isSuccess]. */
class UploadResult @JvmOverloads constructor(
    val path: String?,
    val url: String?,
    val isSuccess: Boolean,
    val current: Long,
    val total: Long,
    val errorMessage: String? = null
)
