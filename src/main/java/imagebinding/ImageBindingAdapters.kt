package imagebinding

import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageBindingAdapters {
    /**
     * Shows [url] in [view], with [defaultRes] while loading, on failure and for an empty URL.
     * [type] and [id] are what the binding passes along with the image (load type, effect id); loading needs neither.
     */
    @JvmStatic
    fun loadImage(view: ImageView, url: String?, defaultRes: Int, type: Int, id: Int) {
        if (url.isNullOrEmpty()) {
            Glide.with(view).clear(view)
            view.setImageResource(defaultRes)
        } else {
            Glide.with(view).load(url).placeholder(defaultRes).error(defaultRes).into(view)
        }
    }
}
