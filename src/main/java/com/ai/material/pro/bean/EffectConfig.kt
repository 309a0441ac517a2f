package com.ai.material.pro.bean

/**
 * What an effect is added with: the effect item, the kind of user input it takes
 * ([inputType] 1 image, 2 video/resource, 0 none), that input's path and whether it needs a cutout.
 */
class EffectConfig private constructor(
    val item: EffectItem,
    val inputType: Int,
    val inputPath: String?,
    val cutoutStatus: Int,
) {
    class Builder {
        private var inputPath: String? = null
        private var inputType = 0
        private var effectItem: EffectItem? = null
        private var cutoutStatus = 0

        fun setInputPath(inputPath: String?) = apply { this.inputPath = inputPath }

        fun setInputType(inputType: Int) = apply { this.inputType = inputType }

        fun setEffectItem(effectItem: EffectItem) = apply { this.effectItem = effectItem }

        fun setCutoutStatus(cutoutStatus: Int) = apply { this.cutoutStatus = cutoutStatus }

        fun build() = EffectConfig(effectItem!!, inputType, inputPath, cutoutStatus)
    }
}
