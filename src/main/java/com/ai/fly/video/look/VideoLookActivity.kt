/*
 * Plays a list of moments handed over as a Gson JSON extra, together with a start position and an
 * entry source. Each moment gets one ViewPager2 page with a looping VideoView. Every page that is
 * shown is bound to the share button, and in status mode its new flag is cleared through a
 * per-moment item view model. Download and delete act on the current page. Delete is visible only
 * in status mode, and the deleted moment that comes back on momentLiveData is removed, finishing
 * the activity once none are left. start is the entry point and serialises the list that onCreate
 * reads back.
 */
package com.ai.fly.video.look

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.video.R
import com.ai.fly.video.preview.WhatsappShareDialogController
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dralavo.commonutil.util.ToastUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.opensource.svgaplayer.SVGAImageView
import download.DownloadingDialog

/**
 * Plays the videos the "me" tab passes, one page each, with the share, download and (for the status videos kept on the
 * device) delete of the page shown.
 */
class VideoLookActivity : AppCompatActivity() {

    private lateinit var enterFrom: String
    private lateinit var pager: ViewPager2
    private lateinit var adapter: PageAdapter
    private lateinit var shareController: WhatsappShareDialogController
    private val lookViewModel by lazy { ViewModelProvider(this).get(VideoLookViewModel::class.java) }
    /**
     * Holds one VideoLookItemViewModel per moment id. itemViewModel fills it on first use, so each
     * model's result observer is added only once.
     */
    private val itemViewModels = HashMap<Long, VideoLookItemViewModel>()

    private val isStatus get() = enterFrom == ENTER_FROM_STATUS
    /**
     * Null when the pager's position lies outside the adapter's data.
     */
    private val current get() = adapter.getItemOrNull(pager.currentItem)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_look_activity)
        // A missing extra gives an empty string, which means not status mode.
        enterFrom = intent.getStringExtra(EXTRA_ENTER_FROM) ?: ""
        // The TypeToken makes Gson build MomentWrap elements rather than generic maps.
        val moments: MutableList<MomentWrap> =
            Gson().fromJson(intent.getStringExtra(EXTRA_MOMENTS), object : TypeToken<MutableList<MomentWrap>>() {}.type)

        shareController = WhatsappShareDialogController(this)
        adapter = PageAdapter(moments)
        pager = findViewById(R.id.look_vp)
        pager.adapter = adapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = onShow(adapter.getItem(position))
        })
        pager.setCurrentItem(intent.getIntExtra(EXTRA_POSITION, 0), false)
        // Binds the starting page at once rather than waiting for a page change to be reported.
        // The caller must pass a non-empty list and a position inside it, otherwise current is
        // null and this throws.
        onShow(current!!)

        findViewById<View>(R.id.download_tv).setOnClickListener {
            val moment = current ?: return@setOnClickListener
            // Status mode downloads through the moment's own item view model. Other entries open
            // DownloadingDialog instead.
            if (isStatus) itemViewModel(moment.lMomId).download(moment) else DownloadingDialog.start(this)
        }
        findViewById<View>(R.id.delete_tv).apply {
            visibility = if (isStatus) View.VISIBLE else View.GONE
            setOnClickListener { lookViewModel.deleteMoment(current) }
        }
        // Only state events with status 2 show their message.
        lookViewModel.getStateEvent().observe(this) { if (it.status == 2) ToastUtil.showToast(it.msg) }
        lookViewModel.momentLiveData.observe(this) { deleted ->
            adapter.remove(deleted)
            if (adapter.data.isEmpty()) finish() else current?.let { onShow(it) }
        }
    }

    private fun onShow(moment: MomentWrap) {
        shareController.bindShareView(findViewById<SVGAImageView>(R.id.share_iv), moment, enterFrom)
        if (isStatus) itemViewModel(moment.lMomId).clearNewFlag(moment.lMomId)
    }

    /**
     * The view model is keyed by the id string, so each moment has its own instance. Its result
     * pair's first value picks the downloaded or retry message.
     */
    private fun itemViewModel(momId: Long) = itemViewModels.getOrPut(momId) {
        ViewModelProvider(this).get("$momId", VideoLookItemViewModel::class.java).also { vm ->
            vm.getResultEvent().observe(this) {
                ToastUtil.showToast(getString(if (it.first) R.string.video_look_downloaded else R.string.str_video_download_fail_please_retry))
            }
        }
    }

    private class PageAdapter(moments: MutableList<MomentWrap>) : BaseQuickAdapter<MomentWrap, BaseViewHolder>(R.layout.video_look_item, moments) {
        override fun convert(holder: BaseViewHolder, item: MomentWrap) {
            holder.getView<VideoView>(R.id.video_view).apply {
                // Each page loops its video once it is prepared.
                setOnPreparedListener { it.isLooping = true; start() }
                // A moment without a video URL gets an empty URI.
                setVideoURI(Uri.parse(item.tVideo?.sVideoUrl ?: ""))
            }
        }

        override fun onViewRecycled(holder: BaseViewHolder) {
            // Stops playback when a page's holder is recycled, so pages that have left the pager
            // don't keep playing.
            holder.getView<VideoView>(R.id.video_view).stopPlayback()
        }
    }

    companion object {
        const val ENTER_FROM_STATUS = "enter_from_status"
        const val ENTER_FROM_ME = "enter_from_me"
        private const val EXTRA_MOMENTS = "moments"
        private const val EXTRA_POSITION = "position"
        private const val EXTRA_ENTER_FROM = "enter_from"

        @JvmStatic
        fun start(context: Context, moments: List<MomentWrap>, position: Int, enterFrom: String) {
            context.startActivity(
                Intent(context, VideoLookActivity::class.java)
                    .putExtra(EXTRA_MOMENTS, Gson().toJson(moments))
                    .putExtra(EXTRA_POSITION, position)
                    .putExtra(EXTRA_ENTER_FROM, enterFrom)
            )
        }
    }
}
