package com.ai.fly.utils

object ParamMergeUtil {
    /**
     * The form's params with each image field set to its uploaded URL. [localImages] maps a form
     * key to the local path picked for it, [imageParams] maps that path to its URL; an image
     * with no URL keeps the params' own value.
     */
    @JvmStatic
    fun merge(
        imageParams: HashMap<String, String>,
        localImages: HashMap<String, String>,
        params: HashMap<String, String>
    ): HashMap<String, String> {
        val merged = HashMap(params)
        for ((key, path) in localImages) {
            imageParams[path]?.let { merged[key] = it }
        }
        return merged
    }
}
