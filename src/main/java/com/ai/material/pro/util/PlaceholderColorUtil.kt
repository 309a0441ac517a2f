/*
 * Hands out one of five placeholder color resource ids, either cycling by list position or picked
 * at random.
 */
package com.ai.material.pro.util

import com.ai.material.proeditor.R
import java.util.Random
import kotlin.math.max

/**
 * 占位颜色帮助类
 */
object PlaceholderColorUtil {

    private val colorResInt = intArrayOf(
        R.color.material_pro_placeholder_color_1,
        R.color.material_pro_placeholder_color_2,
        R.color.material_pro_placeholder_color_3,
        R.color.material_pro_placeholder_color_4,
        R.color.material_pro_placeholder_color_5
    )

    /**
     * 按照一定顺序获取color res
     *
     * @param position 位置
     * @return color res int
     */
    fun getColorResByPosition(position: Int): Int {
        // Negative positions are clamped to 0 before the modulo, e.g. 7 gives index 2 and -3 gives
        // index 0.
        val pos = max(0, position) % colorResInt.size
        return colorResInt[pos]
    }

    /**
     * 随机获取color res
     *
     * @return color res int
     */
    fun getColorResByRandom(): Int {
        // A new Random is made per call, and each of the five colors is equally likely.
        val pos = Random().nextInt(colorResInt.size)
        return colorResInt[pos]
    }
}
