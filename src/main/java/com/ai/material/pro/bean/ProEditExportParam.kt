/*
 * Carries the values that ProMaterialPostParam's secondary constructor copies: ids, a config
 * string, a minimum version, and local paths for the project, its cover and an optional result
 * video.
 */
package com.ai.material.pro.bean

data class ProEditExportParam(
    var code: Int? = 0,
    var materialId: String? = null,
    var patternId: String? = null,
    var config: String = "",
    // 支持的最小版本号
    var minVersion: String? = null,
    // 工程local地址
    var proMaterialLocalPath: String? = null,
    // 工程封面图路径
    var proMaterialCoverPath: String? = null,
    // 工程结果视频local地址，没有则为null
    var effectResultVideoPath: String? = null,
) {
    /**
     * Prints each field as name:value on its own line, and null fields show as the text null.
     */
    override fun toString(): String {
        return "code:${code},\n" +
                "materialId:${materialId},\n" +
                "patternId:${patternId},\n" +
                "config:${config},\n" +
                "minVersion:${minVersion},\n" +
                "proMaterialLocalPath:${proMaterialLocalPath},\n" +
                "proMaterialCoverPath:${proMaterialCoverPath},\n" +
                "effectResultVideoPath:${effectResultVideoPath}"
    }
}
