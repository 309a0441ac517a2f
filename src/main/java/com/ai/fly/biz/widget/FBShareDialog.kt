package com.ai.fly.biz.widget

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ai.fly.R

/** Asks where on Facebook to share (feed or story); [onShareClick] gets the choice. */
class FBShareDialog(private val context: Context, private val onShareClick: (FBShareType) -> Unit) {
    fun show() {
        val labels = arrayOf(context.getString(R.string.fb_share_feed), context.getString(R.string.fb_share_story))
        AlertDialog.Builder(context)
            .setTitle(R.string.fb_share_title)
            .setItems(labels) { _, which -> onShareClick(FBShareType.values()[which]) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
