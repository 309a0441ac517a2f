/*
 * Loads URL images into image views through a Glide request manager that with builds from a
 * context. Each load call starts one request whose result goes into the given view.
 */
package com.dralavo.imageloader

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** Image loading over Glide. */
class ImageLoaderHelper private constructor(private val glide: RequestManager) {

    fun load(imageView: ImageView, url: String?) {
        glide.load(url).into(imageView)
    }

    fun loadWithPlaceholder(imageView: ImageView, url: String?, @ColorInt placeholderColor: Int) {
        val placeholder = ColorDrawable(placeholderColor)
        // The same colour drawable is set as the error drawable, so a load that fails still leaves
        // the placeholder colour showing.
        glide.load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    companion object {
        @JvmStatic
        fun with(context: Context): ImageLoaderHelper = ImageLoaderHelper(Glide.with(context))
    }
}
