/*
 * Builds one Glide request per call, tied to the view's lifecycle. The placeholder is always set,
 * and the error image only when errorResId is not -1.
 */
package com.bi.baseapi.service.image

import android.widget.ImageView
import com.bumptech.glide.Glide
import tv.athena.annotation.ServiceRegister

/** Loads images through Glide. */
@ServiceRegister(serviceInterface = IImageService::class)
class ImageServiceImpl : IImageService {
    override fun universalLoadUrl(url: String, view: ImageView, placeholderResId: Int, errorResId: Int) {
        val request = Glide.with(view).load(url).placeholder(placeholderResId)
        (if (errorResId == -1) request else request.error(errorResId)).into(view)
    }
}
