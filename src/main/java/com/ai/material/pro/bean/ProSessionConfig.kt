/*
 * Holds a session's settings, set only through Builder. A builder starts with an empty material
 * id, an empty resource path and a null pattern id, and build copies whatever was set without
 * checking any field.
 */
package com.ai.material.pro.bean

/** What an edit session is opened on: the material and its unpacked folder. */
class ProSessionConfig private constructor(
    val materialId: String,
    val patternId: String?,
    val inputResourcePath: String,
) {
    class Builder {
        private var materialId = ""
        private var patternId: String? = null
        private var inputResourcePath = ""

        fun materialId(materialId: String) = apply { this.materialId = materialId }

        fun patternId(patternId: String?) = apply { this.patternId = patternId }

        fun inputResourcePath(inputResourcePath: String) = apply { this.inputResourcePath = inputResourcePath }

        fun build() = ProSessionConfig(materialId, patternId, inputResourcePath)
    }
}
