/*
 * Wires a two-column grid to MaterialHomeViewModel: banners and categories fill a header row, and
 * each list result replaces the list when it is page 1 and appends to it otherwise. After every
 * result the fragment checks again whether the end of the list is in view, so short pages keep
 * loading without a scroll. The page, hasMore and loading fields together gate paging, so only one
 * request is in flight at a time. Materials pushed through materialItems move to the top, with
 * duplicates removed by id, and positions coming into view go through MaterialShowEvaluator and an
 * RxJava buffer to the show report.
 */
package com.ai.fly.material.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.R
import com.ai.fly.base.BaseFragment
import com.ai.fly.biz.material.edit.MaterialEditActivity
import com.ai.fly.material.home.bean.MaterialBanner
import com.ai.fly.material.home.bean.MaterialCategory
import com.bi.basesdk.pojo.MaterialItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dralavo.commonutil.util.ToastUtil
import com.dralavo.imageloader.ImageLoaderHelper
import io.reactivex.subjects.ReplaySubject
import java.util.concurrent.TimeUnit

/**
 * The home tab: the banners and categories over the material list, loaded page by page as the list scrolls to its end. The
 * materials that come into view are reported by their ids through [MaterialShowEvaluator].
 */
class MaterialHomeFragment : BaseFragment() {

    private val viewModel: MaterialHomeViewModel by viewModels()
    private lateinit var recyclerView: RecyclerView
    private lateinit var bannerLayout: LinearLayout
    private lateinit var categoryLayout: LinearLayout
    private lateinit var showEvaluator: MaterialShowEvaluator
    private val adapter = MaterialAdapter()

    /**
     * page 0 means no page has loaded yet, which blocks loadMoreAtEnd until the first result
     * arrives.
     */
    private var page = 0
    private var hasMore = true
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.material_home_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.material_rv)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        val header = layoutInflater.inflate(R.layout.material_home_header, recyclerView, false)
        bannerLayout = header.findViewById(R.id.banner_ll)
        categoryLayout = header.findViewById(R.id.category_ll)
        adapter.addHeaderView(header)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = loadMoreAtEnd()
        })
        adapter.setOnItemClickListener { _, _, position -> openMaterial(adapter.getItem(position)) }

        viewModel.banners.observe(viewLifecycleOwner) { showBanners(it.orEmpty()) }
        viewModel.categories.observe(viewLifecycleOwner) { showCategories(it.orEmpty()) }
        viewModel.materialListResult.observe(viewLifecycleOwner) { result ->
            loading = false
            val rsp = result.data?.data
            if (result.error != null || rsp == null) {
                ToastUtil.show(R.string.app_load_failed)
                return@observe
            }
            page = rsp.page
            // For example, page 2 of 5 leaves hasMore true, and page 5 of 5 turns it off.
            hasMore = rsp.page < rsp.totalPage
            if (rsp.page == 1) adapter.setList(rsp.list.orEmpty()) else adapter.addData(rsp.list.orEmpty())
            // Posting waits until the new items are laid out, so a page that does not fill the
            // screen starts the next load by itself.
            recyclerView.post { loadMoreAtEnd() }
        }
        viewModel.materialItems.observe(viewLifecycleOwner) { top ->
            val ids = top.map { it.biId }.toSet()
            // For example, top [A, B] and list [C, A, D] give [A, B, C, D]: the incoming items
            // come first in their own order, and older copies are dropped.
            adapter.setList(top + adapter.data.filter { it.biId !in ids })
        }

        startShowReport()
        loadPage(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        showEvaluator.release()
    }

    private fun loadPage(page: Int) {
        loading = true
        viewModel.loadData(page)
    }

    /** The next page, once the list's last item is in view. */
    private fun loadMoreAtEnd() {
        val manager = recyclerView.layoutManager as GridLayoutManager
        // Both findLastVisibleItemPosition and itemCount include the header, so the test is true
        // once the last material is on screen.
        if (!loading && hasMore && page > 0 && manager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
            loadPage(page + 1)
        }
    }

    private fun openMaterial(item: MaterialItem) {
        MaterialEditActivity.startWithItem(requireContext(), item)
    }

    private fun showBanners(banners: List<MaterialBanner>) {
        bannerLayout.removeAllViews()
        // Each banner is two thirds of the screen wide and half as tall as it is wide; a 1080 px
        // screen gives 720 by 360 px.
        val width = resources.displayMetrics.widthPixels * 2 / 3
        for (banner in banners) {
            val image = ImageView(context).apply {
                // The 16 margin is in pixels, not dp.
                layoutParams = LinearLayout.LayoutParams(width, width / 2).apply { marginEnd = 16 }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = banner.title
                // A banner without an id does nothing when tapped.
                setOnClickListener { banner.biId?.let { MaterialEditActivity.startWithId(requireContext(), it) } }
            }
            ImageLoaderHelper.with(requireContext()).load(image, banner.imgUrl)
            bannerLayout.addView(image)
        }
    }

    private fun showCategories(categories: List<MaterialCategory>) {
        categoryLayout.removeAllViews()
        val width = viewModel.getItemWidth(requireActivity())
        for (category in categories) {
            val item = layoutInflater.inflate(R.layout.material_home_category_item, categoryLayout, false)
            item.layoutParams.width = width
            ImageLoaderHelper.with(requireContext()).load(item.findViewById(R.id.icon_iv), category.icon)
            item.findViewById<TextView>(R.id.name_tv).text = category.name
            categoryLayout.addView(item)
        }
    }

    /** Positions newly in view become material ids, gathered for a second and reported; the chain ends when idle and starts again. */
    private fun startShowReport() {
        showEvaluator = MaterialShowEvaluator(recyclerView)
        showEvaluator.setListener(object : MaterialShowEvaluator.Listener {
            override fun onIdsChanged(ids: Set<Int>?) {
                // The evaluator reports adapter positions, which count the header, so the header
                // count is subtracted first. getItemOrNull drops positions that fall outside the
                // data.
                val materialIds = ids.orEmpty().mapNotNull { adapter.getItemOrNull(it - adapter.headerLayoutCount)?.id }
                if (materialIds.isEmpty()) return
                // A new subject and chain are made the first time, and again whenever the last
                // chain has completed. The ids are then pushed into the current subject.
                if (showEvaluator.disposable == null || showEvaluator.mPublishSub.hasComplete()) subscribeShowReport()
                showEvaluator.mPublishSub.onNext(materialIds)
            }
        })
    }

    private fun subscribeShowReport() {
        // Ids pushed within each one-second window are gathered into one list. That list passes
        // through PublishIdsFlattener and ReportIdsAction, in that order, before reaching
        // IdsObserver, which is given the evaluator before the chain is subscribed.
        showEvaluator.mPublishSub = ReplaySubject.create()
        showEvaluator.mPublishSub.buffer(1, TimeUnit.SECONDS)
            .map { PublishIdsFlattener(it) }
            .doOnNext { ReportIdsAction(showEvaluator)(it) }
            .subscribe(IdsObserver().also { it.evaluator = showEvaluator })
    }

    /**
     * Each grid cell shows the material's name and its cover image.
     */
    private class MaterialAdapter : BaseQuickAdapter<MaterialItem, BaseViewHolder>(R.layout.material_home_item) {
        override fun convert(holder: BaseViewHolder, item: MaterialItem) {
            holder.setText(R.id.name_tv, item.biName)
            ImageLoaderHelper.with(context).load(holder.getView(R.id.cover_iv), item.biImg)
        }
    }
}
