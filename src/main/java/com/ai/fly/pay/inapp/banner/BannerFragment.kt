/*
 * Shows the videos of the subscription page in a swipeable banner and plays them one at a time
 * through a single shared VodPerformerImpl. initData reads the video list from the arguments. With
 * no videos it shows a placeholder image; otherwise it creates the performer, sets up the banner,
 * and registers the page callback that initListener builds. Each page selection moves the
 * performer's texture into the selected BannerVideoView, attaches a PlaybackCallback, and plays
 * that video's URL. The music stream volume is read when the view is created and written back on
 * destroy, and the performer follows the fragment's resume, pause and destroy.
 */
package com.ai.fly.pay.inapp.banner

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ai.fly.biz.base.BizBaseFragment
import com.ai.fly.pay.R
import com.dralavo.commonutil.util.DimensionUtil
import com.dralavo.log.Logger
import com.dralavo.vod.performer.VodPerformerImpl
import com.yy.transvod.player.PlayerOptions
import com.zhpan.bannerview.BannerViewPager
import player.PlayerEventHandler
import playerconfig.PlayerOptionsBuilder

class BannerFragment : BizBaseFragment() {

    /**
     * Set only from the "video_list" argument and indexed by page position when a page is
     * selected.
     */
    private var videoList: List<Video>? = null

    private var bannerView: BannerViewPager<Video>? = null
    /**
     * Created once in initData and used for every page; PlaybackCallback also reaches it through
     * this field.
     */
    internal var performer: VodPerformerImpl? = null
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Seek target that PlaybackCallback applies after each buffering end; it stays 0 unless
     * setPlayPosition changes it.
     */
    internal var currentPosition = 0

    /**
     * -1 means nothing was recorded, which keeps onDestroy from writing a volume back.
     */
    private var originalVolume = -1

    /**
     * 当前正在被播放的视图
     */
    private var currentView: View? = null

    override fun getRootLayoutId(): Int = R.layout.pay_inapp_sub_banner

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        bannerView = findViewById(R.id.bannerView) as BannerViewPager<Video>?
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Uses requireActivity, so this throws if the fragment is not attached to an activity at
        // this point.
        recordSystemVolume()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        performer?.resume()
    }

    override fun onPause() {
        super.onPause()
        performer?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 记录到的原始音量有效时，才进行设置
        if (originalVolume >= 0) {
            (activity?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
        }
        performer?.release()
    }

    override fun initData() {
        super.initData()
        arguments?.get("video_list")?.let {
            // newInstance stores the list under this key as a parcelable ArrayList, so the cast
            // matches what it wrote.
            videoList = it as ArrayList<Video>
        }

        if (videoList.isNullOrEmpty()) {
            setPlaceholderVisibility(View.VISIBLE, View.GONE)
            requireView().findViewById<ImageView>(R.id.defaultIv)
                .setImageResource(R.drawable.pay_img_header)
        } else {
            // Guarded so that running initData again reuses the existing player instead of
            // creating a second one.
            if (performer == null) {
                performer = VodPerformerImpl(activity, createPlayerOptions())
                performer?.initialize()
            }
            performer?.seekTo(0)

            setPlaceholderVisibility(View.GONE, View.VISIBLE)

            videoList?.let { videoList ->
                bannerView?.let {
                    // With looping off, page positions line up with videoList indices, which
                    // onPageSelected relies on for it[position].
                    it.setCanLoop(false)
                    it.setAutoPlay(false)
                    it.setIndicatorSliderColor(Color.parseColor("#6FFFFFFF"), Color.parseColor("#FF5416"))
                    it.setIndicatorSlideMode(2)
                    it.setIndicatorMargin(0, 0, 0, DimensionUtil.dp2px(4f))
                    it.setIndicatorGravity(0)
                    it.setAdapter(VideoBannerAdapter(activity)).apply {
                        // the base runs initData before initListener, which creates the callback
                        initListener()
                        it.registerOnPageChangeCallback(pageChangeCallback)
                        it.create()
                        it.setOffScreenPageLimit(3)
                    }
                }
                // The videos are handed over only after the callback is registered and the banner
                // is created.
                bannerView?.refreshData(videoList)

            }
        }
    }

    override fun initListener() {
        if (pageChangeCallback == null) {
            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {

                    // Any lookup failure counts as no view, so that selection is skipped instead
                    // of crashing.
                    val view = try {
                        getPageViewAt(position)
                    } catch (exp: Exception) {
                        null
                    }

                    if (null != view && view is BannerVideoView) {
                        val layoutParams =
                            RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        // The one player's texture is moved into the selected page, filling its
                        // texture parent.
                        performer?.setTextureParent(view.textureParent, layoutParams)
                        currentView = view
                        // A new handler is built on each selection so that player events reach the
                        // view of the page now showing.
                        performer?.setEventListener(
                            PlayerEventHandler(view, PlaybackCallback(this@BannerFragment))
                        )
                        view.setViewAction(performer)

                        // 播放视频
                        videoList?.let {
                            val videoDetailBean = it[position]
                            videoDetailBean?.let {
                                it.url?.let { url ->
                                    if (url == performer?.currentUrl()) {
                                        view.onChangeToSameUrl()
                                    }
                                    Logger.info("bannerFragment play position $position : $url")
                                    performer?.play(url, 0)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun recordSystemVolume() {
        val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * 设置空缺占位时的UI显示
     */
    private fun setPlaceholderVisibility(imgEnable: Int, containerEnable: Int) {
        requireView().findViewById<ImageView>(R.id.defaultIv).visibility = imgEnable
        bannerView?.visibility = containerEnable
    }

    /**
     * 设置视频播放位置
     */
    fun setPlayPosition(position: Int) {
        // Seeks now and keeps the target so that PlaybackCallback can seek there again after
        // buffering.
        performer?.seekTo(position)
        currentPosition = position
    }

    /**
     * 获取当前处于播放位置的View对象
     */
    fun getPageViewAt(position: Int): View? {
        // Walks the banner's child views. The first child must be a ViewPager2 whose first child
        // is a RecyclerView; any other shape gives null.
        val target = bannerView?.getChildAt(0)
        return if (target is ViewPager2) {
            target.takeIf { target.childCount > 0 }
                ?.let {
                    val child = it.get(0)
                    if (child is RecyclerView) {
                        // If the view now playing is the RecyclerView child at index i, the child
                        // at (i + 1) % 2 is taken: i = 0 gives 1 and i = 1 gives 0. Otherwise the
                        // position itself is used as the child index.
                        var realPosition = position
                        for (i in 0 until child.childCount) {
                            val view = child.getChildAt(i)
                            if (currentView == view) {
                                realPosition = (i + 1) % 2
                                break
                            }
                        }
                        // ViewGroup.getChildAt returns null for an index outside the current
                        // children, so an unmatched large position yields null.
                        child.getChildAt(realPosition)
                    } else
                        null
                }
        } else {
            null
        }
    }

    private fun createPlayerOptions(): PlayerOptions {
        return PlayerOptionsBuilder()
            .build()
    }

    companion object FACTORY {

        fun newInstance(videoList: ArrayList<Video>?): BannerFragment {
            val f = BannerFragment()
            // A null or empty list leaves the arguments unset, which makes initData show the
            // placeholder image.
            if (videoList.isNullOrEmpty()) {
                return f
            }
            val args = Bundle()
            args.putParcelableArrayList(
                "video_list",
                videoList
            )
            f.arguments = args
            return f
        }
    }
}
