package loading

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ai.fly.R

/**
 * A full-screen overlay with a spinner and an optional message. While it shows, it takes the
 * touches so the screen below cannot be used.
 */
open class LoadingView(context: Context) : FrameLayout(context) {
    private val messageTv: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.loading_view, this, true)
        messageTv = findViewById(R.id.loading_message)
        isClickable = true
        visibility = View.GONE
    }

    /** Adds the overlay on top of the activity's content, once. */
    fun attachTo(activity: Activity) {
        if (parent == null) {
            activity.findViewById<ViewGroup>(android.R.id.content).addView(
                this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    fun show(message: String?) {
        messageTv.text = message ?: ""
        messageTv.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        visibility = View.VISIBLE
        bringToFront()
    }

    fun hide() {
        visibility = View.GONE
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE
}
