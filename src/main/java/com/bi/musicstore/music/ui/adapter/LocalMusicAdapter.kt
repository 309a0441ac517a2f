/*
 * Holds its own list of MusicItem rows and shows one row per item, or a single full-size frame
 * holding the empty view when the list is empty and an empty view has been given. setNewData and
 * setEmptyView both redraw every row, because either one can switch between the two modes. Each
 * row's click goes to the clip listener until onDestroy clears it.
 */
package com.bi.musicstore.music.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bi.musicstore.R
import com.bi.musicstore.music.MusicItem
import com.bi.musicstore.music.ui.MSBaseActivity
import java.util.Locale

/** The device's songs, one row each (name, length, clip button); the empty view while there are none. */
class LocalMusicAdapter(
    private val activity: MSBaseActivity,
    private var clipListener: OnMusicClipListener?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setNewData copies the caller's items into this list, so later changes to the caller's list
     * show up only after another setNewData.
     */
    private val items = ArrayList<MusicItem>()
    private var emptyView: View? = null

    fun setEmptyView(view: View?) {
        emptyView = view
        notifyDataSetChanged()
    }

    fun setNewData(data: List<MusicItem>?) {
        items.clear()
        data?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    /** Drops the listener: the screen is gone. */
    fun onDestroy() {
        clipListener = null
    }

    /**
     * With no empty view set, an empty list shows zero rows rather than a placeholder.
     */
    private fun showsEmpty() = items.isEmpty() && emptyView != null

    override fun getItemCount(): Int = if (showsEmpty()) 1 else items.size

    override fun getItemViewType(position: Int): Int = if (showsEmpty()) TYPE_EMPTY else TYPE_MUSIC

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_EMPTY) {
            val holder = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return object : RecyclerView.ViewHolder(holder) {}
        }
        val view = LayoutInflater.from(activity).inflate(R.layout.music_store_item_local, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_EMPTY) {
            val frame = holder.itemView as FrameLayout
            val empty = emptyView ?: return
            (empty.parent as? ViewGroup)?.removeView(empty)
            // The empty view is taken out of its old parent first, because adding a View that
            // already has a parent throws. The frame is then cleared so that it holds only this
            // view.
            frame.removeAllViews()
            frame.addView(empty)
            return
        }
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.music_name).text = item.name
        // duration is in whole seconds, so 125 shows as "2:05".
        holder.itemView.findViewById<TextView>(R.id.music_duration).text =
            String.format(Locale.US, "%d:%02d", item.duration / 60, item.duration % 60)
        // The listener reads clipListener only when clicked, so clicks after onDestroy do nothing.
        val click = View.OnClickListener { clipListener?.onClipClick(item) }
        holder.itemView.setOnClickListener(click)
        holder.itemView.findViewById<View>(R.id.music_clip).setOnClickListener(click)
    }

    companion object {
        private const val TYPE_EMPTY = 1
        private const val TYPE_MUSIC = 2
    }
}
