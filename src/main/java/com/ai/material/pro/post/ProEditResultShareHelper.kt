/*
 * The caller sets the list, video path and listener, then calls initViewAndData. That method lays
 * the list out horizontally and fills it from ShareService. A tap tags the view with the channel,
 * saves that channel through ShareService, shares the video file to the channel's app and then
 * calls the listener.
 */
package com.ai.material.pro.post

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.base.service.ShareService
import com.ai.fly.biz.material.edit.MaterialEditResultShareAdapter
import com.ai.fly.share.ShareHelper
import tv.athena.core.axis.Axis

/**
 * The pro result screen's share row: the app's share channels; a tap sends the made video to that
 * app and tells the click listener (the view's tag is the channel).
 */
class ProEditResultShareHelper(private val activity: Activity) {
    private val adapter = MaterialEditResultShareAdapter(activity)
    private var recyclerView: RecyclerView? = null
    private var videoPath: String? = null
    private var clickListener: ((View?) -> Unit)? = null

    fun setShareClickListener(listener: (View?) -> Unit) {
        clickListener = listener
    }

    fun setShareVideoPath(path: String?) {
        videoPath = path
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    fun initViewAndData() {
        val shareService = Axis.getService(ShareService::class.java)
        recyclerView?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = adapter
        // When Axis has no ShareService, the list is set to null.
        adapter.setList(shareService?.getShareList(null))
        adapter.setOnItemChildClickListener { _, view, position ->
            val channel = adapter.getItem(position)
            // Tagged before the listener runs, so the listener can read which channel was tapped.
            view.tag = channel
            shareService?.saveShareList(channel)
            ShareHelper.shareFile(activity, videoPath, "video/mp4", packageOf(channel))
            clickListener?.invoke(view)
        }
    }

    /**
     * Maps the names shown in the list to app packages. Any other name gives null.
     */
    private fun packageOf(channel: String): String? = when (channel) {
        "WhatsApp" -> ShareHelper.PKG_WHATSAPP
        "Facebook" -> ShareHelper.PKG_FACEBOOK
        "Instagram" -> ShareHelper.PKG_INSTAGRAM
        "Messenger" -> ShareHelper.PKG_MESSENGER
        "Tiktok" -> ShareHelper.tiktokPackage()
        else -> null
    }
}
