package com.dralavo.storage.upload.core

/** A file upload's state: bytes sent of total, and the file's URL once the server has it. */
class UploadResult(
    val path: String,
    val url: String?,
    val isSuccess: Boolean,
    val progress: Long,
    val total: Long,
) {
    var errorMessage: String? = null
}
