package com.ai.fly.utils

import com.yy.bi.videoeditor.pojo.InputBean

object FontNameUtil {
    /** The Venus model types the input needs for its masks and styles ([extra] is not used by these inputs). */
    @JvmStatic
    fun getVenusTypes(input: InputBean, extra: Any?): Collection<String> {
        val types = LinkedHashSet<String>()
        if (input.needFace) types.add("venus")
        if (input.needSegmentMask) types.add("segment")
        if (input.needCatDogMask) types.add("catDog")
        if (!input.hair.isNullOrEmpty()) types.add("hair")
        if (!input.sky.isNullOrEmpty()) types.add("sky")
        if (!input.clothes.isNullOrEmpty()) types.add("clothes")
        if (!input.comic.isNullOrEmpty()) types.add("comic")
        if (!input.cartoon.isNullOrEmpty()) types.add("cartoon")
        return types
    }
}
