/*
 * Holds the parameters for posting a pro material, built either directly or from a
 * ProEditExportParam. It implements Serializable, and every property is a String, so the whole
 * object can pass through Java serialization.
 */
package com.ai.material.pro.bean

import java.io.Serializable

data class ProMaterialPostParam(
    var bid: String = "-1",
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
) : Serializable {
    /**
     * Copies every export field except code; a null materialId becomes bid "-1", the same value
     * the primary constructor uses by default.
     */
    constructor(param: ProEditExportParam) : this(
        bid = param.materialId ?: "-1",
        patternId = param.patternId,
        config = param.config,
        minVersion = param.minVersion,
        proMaterialLocalPath = param.proMaterialLocalPath,
        proMaterialCoverPath = param.proMaterialCoverPath,
        effectResultVideoPath = param.effectResultVideoPath,
    )

    /**
     * Prints all fields on one line in data-class style, with null fields shown as null.
     */
    override fun toString(): String =
        "ProMaterialPostParam(" +
                "bid=$bid, " +
                "patternId=$patternId, " +
                "config=$config, " +
                "minVersion=$minVersion, " +
                "proMaterialLocalPath=$proMaterialLocalPath, " +
                "proMaterialCoverPath=$proMaterialCoverPath, " +
                "effectResultVideoPath=$effectResultVideoPath" +
                ")"
}
