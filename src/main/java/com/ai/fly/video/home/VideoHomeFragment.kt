/*
 * Builds the "me" tab's two lists. The horizontal strip is fed by videoListLiveData, and the
 * two-column staggered grid is fed a page at a time by statusLiveData. Both scroll events and each
 * delivered page call loadMoreAtEnd, and page, hasMore and loading carry the paging state between
 * those callbacks. Taps on either list open VideoLookActivity with that list's moments and the
 * tapped index. The exposure evaluator is attached once the grid exists and detached with the
 * view.
 */
package com.ai.fly.video.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.ai.fly.base.BaseFragment
import com.ai.fly.video.R
import com.ai.fly.video.look.VideoLookActivity
import com.dralavo.commonutil.util.DimensionUtil

/**
 * The "me" tab: a row of the status videos kept on the device (synchronised from the server first) over the grid of the
 * server's status videos, loaded page by page as the grid scrolls to its end. Shown videos are reported through
 * [VideoExposureEvaluator].
 */
class VideoHomeFragment : BaseFragment() {

    private val viewModel: VideoListViewModel by viewModels()
    private lateinit var statusAdapter: VideoHomeStatusListAdapter
    private lateinit var videoAdapter: VideoListAdapter
    private lateinit var videoList: RecyclerView
    private lateinit var exposure: VideoExposureEvaluator

    /**
     * -1 means no page has arrived yet, so loadMoreAtEnd asks for nothing until the first result
     * sets page from result.page.
     */
    private var page = -1
    private var hasMore = true
    /**
     * Set by loadPage and cleared when a result arrives, so repeated scroll callbacks don't
     * request the same page again.
     */
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.video_home_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val statusList = view.findViewById<RecyclerView>(R.id.status_rv)
        statusList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        statusAdapter = VideoHomeStatusListAdapter(requireContext(), DimensionUtil.dip2px(64f), DimensionUtil.dip2px(8f))
        statusList.adapter = statusAdapter
        statusAdapter.setOnItemChildClickListener { _, _, pos ->
            val moments = statusAdapter.data.mapNotNull { it.momentWrap }
            VideoLookActivity.start(requireContext(), moments, moments.indexOf(statusAdapter.data[pos].momentWrap), VideoLookActivity.ENTER_FROM_STATUS)
        }

        videoList = view.findViewById(R.id.video_rv)
        videoList.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        videoAdapter = VideoListAdapter(requireContext())
        videoList.adapter = videoAdapter
        videoAdapter.setOnItemClickListener { _, _, pos ->
            val videos = videoAdapter.data.filter { it.iWrapType == 0 }
            videos.indexOf(videoAdapter.data[pos]).takeIf { it >= 0 }?.let { VideoLookActivity.start(requireContext(), videos, it, VideoLookActivity.ENTER_FROM_ME) }
        }
        videoList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = loadMoreAtEnd()
        })
        exposure = VideoExposureEvaluator(videoList)
        exposure.attach { positions ->
            val ids = positions.sorted().mapNotNull { videoAdapter.getItemOrNull(it)?.takeIf { m -> m.iWrapType == 0 }?.lMomId }
            exposure.reportItemVv(ids, 1, positions.minOrNull() ?: 0, "")
        }

        viewModel.videoListLiveData.observe(viewLifecycleOwner) { items ->
            statusAdapter.setList(items)
            statusList.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.statusLiveData.observe(viewLifecycleOwner) { result ->
            loading = false
            page = result.page
            hasMore = result.hasMore
            // The flag is false only for page 0 and true for every later page.
            videoAdapter.replaceData(result.list.map { it.moment }, result.page > 0)
            // Posted so the check runs after the grid lays out the new items. A page too short to
            // fill the grid already shows its last item, so the next page follows without a
            // scroll.
            videoList.post { loadMoreAtEnd() }
        }

        viewModel.syncStatus()
        viewModel.requestVideoList()
        loadPage(0)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the strip each time the tab comes back into view.
        viewModel.requestVideoList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The evaluator was built on videoList, which belongs to this view, so it is detached
        // together with it.
        exposure.detach()
    }

    private fun loadPage(page: Int) {
        loading = true
        viewModel.requestStatusList(0, page, false)
    }

    /** The next page, once the grid's last item is in view. */
    private fun loadMoreAtEnd() {
        // There is one position per span, two here, and the largest is the furthest item shown.
        // The result is -1 when nothing is visible.
        val last = (videoList.layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null).maxOrNull() ?: -1
        // For example, with 20 items and position 19 visible, once page 0 has arrived and hasMore
        // is true, page 1 is requested.
        if (!loading && hasMore && page >= 0 && last >= videoAdapter.itemCount - 1) loadPage(page + 1)
    }
}
