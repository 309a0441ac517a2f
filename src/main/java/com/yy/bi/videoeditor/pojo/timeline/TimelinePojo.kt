package com.yy.bi.videoeditor.pojo.timeline

import com.google.gson.Gson
import java.io.File

/** "skyinput0.conf": which timeline names each resource file of the template goes under. */
class TimelinePojo {
    var resourceList: MutableList<ResourceBean>? = ArrayList()

    class ResourceBean {
        var names: List<String>? = null
        var path: String? = null
    }

    companion object {
        /** Throws when the file can not be read or parsed. */
        @JvmStatic
        fun fromFile(file: File): TimelinePojo = Gson().fromJson(file.readText(), TimelinePojo::class.java)
    }
}
