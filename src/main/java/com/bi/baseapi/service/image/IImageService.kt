package com.bi.baseapi.service.image

import android.widget.ImageView

interface IImageService {
    /** Loads [url] into [view], showing [placeholderResId] meanwhile and [errorResId] on failure (-1: none). */
    fun universalLoadUrl(url: String, view: ImageView, placeholderResId: Int, errorResId: Int)
}
