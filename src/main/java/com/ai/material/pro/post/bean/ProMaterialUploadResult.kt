package com.ai.material.pro.post.bean

/**
 * The end of a pro material post: 1 posted; -11 cover, -22 result video, -33 project package upload
 * failed, -44 the post request failed, -55 a local file is missing; any other code is the server's,
 * with its message in [tmpPostServerMsg].
 */
class ProMaterialUploadResult(
    val resultCode: Int,
    val tmpPostServerMsg: String? = null,
    /** The server's id of the posted material (on success). */
    val materialPostId: Long = 0
)
