package com.ai.material.pro.bean

import com.google.gson.Gson
import java.io.File
import java.io.IOException

/** The head of an effect engine package ("effect0.ofeffect"). */
class OFEffectInfo {
    var ofversion: Int = 0

    companion object {
        /** Throws when the file can't be read or is not a JSON object. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFile(file: File): OFEffectInfo =
            Gson().fromJson(file.readText(), OFEffectInfo::class.java) ?: throw IOException("empty $file")
    }
}
