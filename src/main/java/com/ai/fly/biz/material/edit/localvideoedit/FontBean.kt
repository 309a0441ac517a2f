package com.ai.fly.biz.material.edit.localvideoedit

/** A font a material's inputs use: its name, where it is kept, where it is downloaded from and whether it is there. */
class FontBean {
    @JvmField var name: String? = null
    @JvmField var path: String? = null
    @JvmField var url: String? = null
    @JvmField var downloaded: Boolean = false
}
