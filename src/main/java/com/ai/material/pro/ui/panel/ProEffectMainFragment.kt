/*
 * Shows effect categories as a horizontal list in a bottom sheet and, when a category is tapped,
 * swaps in a child ProEffectListFragment inside the expanded sheet. Category results come from the
 * activity-scoped ProEffectMainViewModel through effectCategoryRsp and are routed by onLoadData.
 * An open edit session from ProVideoEditViewModel instead triggers caching of existing
 * single-action effects. The panel moves between three states (category list, effect list, empty
 * or error text) by toggling view visibility and resizing the root view, and reports opening,
 * closing and confirming to an optional listener.
 */
package com.ai.material.pro.ui.panel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.ui.ProBaseFragment
import com.ai.material.pro.ui.ProVideoEditViewModel
import com.ai.material.pro.ui.panel.repo.FetchResult
import com.ai.material.proeditor.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.dralavo.commonutil.util.DimensionUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import com.dralavo.log.Logger
import tv.athena.util.RuntimeInfo

/**
 * 特效分类面板
 */
class ProEffectMainFragment: ProBaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Log tag used when a network fetch of categories fails.
         */
        private const val TAG = "ProEffectCateFragment"
    }

    private var rootView: View? = null

    /**
     * Last list fragment created; it is not cleared when removed, so doConfirmAction checks
     * hasAdded() instead of null.
     */
    private var contentFragment: ProEffectListFragment? = null
    /**
     * Read from the layout params of bottomSheetLl; stays null if that view carries another
     * behavior, and then every state change through it is skipped.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    /**
     * Activity-scoped, so the category response and saved single-action effects are shared with
     * other fragments of the same activity.
     */
    private val proEffectCateViewModel: ProEffectMainViewModel by activityViewModels()

    private val proVideoEditViewModel: ProVideoEditViewModel by activityViewModels()

    private val adapter: ProEffectCategoryAdapter by lazy { ProEffectCategoryAdapter() }

    private var proEffectCateListener: ProEffectCateListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates through VeServices rather than the given inflater; attachToRoot is false
        // because the fragment manager attaches the returned view.
        rootView = VeServices.getInstance().getLayoutInflater(this)
            .inflate(R.layout.material_pro_fragment_effect_cate, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initView must come first: the listeners look up views it has set up, and data loaded by
        // initData is delivered to the adapter it attaches.
        initView()
        initListener()
        initData()
    }

    private fun initView() {
        // Starts in the category state, with the sheet and bottom bar hidden.
        rootView?.findViewById<View>(R.id.bottomSheetCl)?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.bottomBar)?.visibility = View.GONE
        rootView?.findViewById<RecyclerView>(R.id.effectCateRv)?.visibility = View.VISIBLE

        // The non-null cast requires bottomSheetLl to exist and be a direct child of a
        // CoordinatorLayout; otherwise it throws.
        val layoutParams = rootView?.findViewById<LinearLayout>(R.id.bottomSheetLl)?.layoutParams as CoordinatorLayout.LayoutParams
        bottomSheetBehavior = layoutParams.behavior as? BottomSheetBehavior<LinearLayout>

        // Not hideable, so swiping cannot dismiss the sheet; peek height is 80dp, applied with
        // animation.
        bottomSheetBehavior?.isHideable = false
        bottomSheetBehavior?.setPeekHeight(DimensionUtil.dpToPx(80f), true)

        val mLayoutManager = LinearLayoutManager(activity)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rootView?.findViewById<RecyclerView>(R.id.effectCateRv)?.layoutManager = mLayoutManager
        rootView?.findViewById<RecyclerView>(R.id.effectCateRv)?.adapter = adapter

        showEffectCate()
    }

    private fun initListener() {
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let {
                showEffectFragment(it)

                proEffectCateListener?.catePanelDidAppear()
            }
        }

        observeBy(proEffectCateViewModel.effectCategoryRsp, Observer {
            onLoadData(it)
        })

        observeBy(proVideoEditViewModel.openEditSession(), Observer {
            // Only an explicit true triggers caching; false or null is ignored.
            if (it == true) {
                saveSameTmpCateData()
            }
        })

        rootView?.findViewById<ImageView>(R.id.closeIv)?.setOnClickListener(this)
        rootView?.findViewById<ImageView>(R.id.confirmIv)?.setOnClickListener(this)
        rootView?.findViewById<TextView>(R.id.emptyView)?.setOnClickListener(this)
    }

    private fun initData() {
        proEffectCateViewModel.loadEffectCategory()
    }

    /**
     * Cached results only fill the list when non-empty and never show errors. A network result
     * with code 0 and no data shows the load-failed text with code 0. A non-zero code shows the
     * empty view only when nothing is listed yet; otherwise it toasts and keeps the existing list.
     */
    private fun onLoadData(it: FetchResult<List<EffectCategory>>?) {
        if (it == null) {
            showEmptyView(RuntimeInfo.sAppContext.getString(R.string.network_error))
            return
        }
        if (!it.isFromNet) {
            if (!it.data.isNullOrEmpty()) {
                adapter.setList(it.data)
            }
            return
        }

        if (it.code == 0) {
            if (it.data.isNullOrEmpty()) {
                showEmptyView(getStringRes(R.string.video_editor_load_failed_with_code, it.code))
            } else {
                adapter.setList(it.data)
                // Leaves an open effect list alone, so a late network result does not close the
                // panel the user is working in.
                if (rootView?.findViewById<View>(R.id.bottomSheetCl)?.visibility != View.VISIBLE) {
                    showEffectCate()
                }
            }
        } else {
            if (adapter.data.isNullOrEmpty()) {
                showEmptyView(getStringRes(R.string.network_error))
            } else {
                VeServices.getInstance().toastService.showToast(
                    getStringRes(R.string.video_editor_load_failed_with_code, it.code)
                )
            }
            Logger.error(TAG, "fetchEffectCategory() failed, %s(%d)", it.message, it.code)
        }
    }

    override fun onClick(v: View?) {
        // Each branch compares against a fresh lookup of the view, so identity with the inflated
        // child decides the action.
        if (v == rootView?.findViewById<ImageView>(R.id.confirmIv)) {
            doConfirmAction()
        } else if (v == rootView?.findViewById<TextView>(R.id.emptyView)) {
            // Tapping the empty or error text retries the category request.
            proEffectCateViewModel.loadEffectCategory()
        } else if (v == rootView?.findViewById<ImageView>(R.id.closeIv)) {
            // Closing discards the chosen effects; the panel collapses only after clearEffects
            // calls back through the observer.
            contentFragment?.clearEffects(Observer {
                showEffectCate()
                proEffectCateListener?.catePanelDidDisAppear()
            })
        }
    }

    /**
     * Back behaves like confirm, so leaving the panel keeps the chosen effects. True when an
     * effect list was open and back closed it.
     */
    fun onBackPressed(): Boolean {
        // False tells the caller to handle back itself, because only the category list is showing.
        if (rootView?.findViewById<View>(R.id.bottomSheetCl)?.visibility != View.VISIBLE) return false
        doConfirmAction()
        return true
    }

    private fun showEmptyView(text: String) {
        // Hides everything except the error text and removes any list fragment, so a retry starts
        // from a blank panel.
        view!!.findViewById<View>(R.id.bottomBar)?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.bottomBgView)?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.bottomSheetCl)?.visibility = View.GONE
        view!!.findViewById<RecyclerView>(R.id.effectCateRv)?.visibility = View.GONE
        view!!.findViewById<TextView>(R.id.emptyView)?.text = text
        view!!.findViewById<TextView>(R.id.emptyView)?.visibility = View.VISIBLE

        if (contentFragment != null) {
            childFragmentManager.beginTransaction().remove(contentFragment!!).commitAllowingStateLoss()
        }
    }

    private fun showEffectFragment(category: EffectCategory) {
        rootView?.findViewById<View>(R.id.bottomBgView)?.visibility = View.VISIBLE
        rootView?.findViewById<View>(R.id.bottomSheetCl)?.visibility = View.VISIBLE
        rootView?.findViewById<View>(R.id.bottomBar)?.visibility = View.VISIBLE
        rootView?.findViewById<RecyclerView>(R.id.effectCateRv)?.visibility = View.GONE
        rootView?.findViewById<TextView>(R.id.emptyView)?.visibility = View.GONE

        rootView?.findViewById<TextView>(R.id.cateNameTv)?.text = category.name

        // In the list state the root is screen width by 210dp; showEffectCate shrinks it back to
        // 70dp.
        val lp1 = rootView?.layoutParams
        if (lp1 != null) {
            lp1.width = DimensionUtil.getScreenWidth()
            lp1.height = DimensionUtil.dpToPx(210f)
            rootView?.layoutParams = lp1
        }

        val lp = rootView?.findViewById<View>(R.id.bottomBgView)?.layoutParams
        if (null != lp) {
            lp.height = DimensionUtil.dpToPx(148f)
            rootView?.findViewById<View>(R.id.bottomBgView)?.layoutParams = lp
        }

        // The sheet expands before the new list fragment is committed.
        showExpandedState(BottomSheetBehavior.STATE_EXPANDED)
        // A new fragment is created on every tap; replace drops the one previously in contentFl.
        contentFragment = ProEffectListFragment.newInstance(category)
        childFragmentManager.beginTransaction().replace(
            R.id.contentFl, contentFragment!!
        ).commitAllowingStateLoss()
    }

    private fun showEffectCate() {
        rootView?.findViewById<View>(R.id.bottomBgView)?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.bottomSheetCl)?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.bottomBar)?.visibility = View.GONE
        rootView?.findViewById<RecyclerView>(R.id.effectCateRv)?.visibility = View.VISIBLE
        rootView?.findViewById<TextView>(R.id.emptyView)?.visibility = View.GONE

        val lp1 = rootView?.layoutParams
        if (lp1 != null) {
            lp1.width = DimensionUtil.getScreenWidth()
            lp1.height = DimensionUtil.dpToPx(70f)
            rootView?.layoutParams = lp1
        }

        showExpandedState(BottomSheetBehavior.STATE_COLLAPSED)
        // Removal uses commitAllowingStateLoss, so it does not throw if state was already saved.
        contentFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    private fun showExpandedState(newState: Int) {
        // Only writes the state when it differs, avoiding a redundant transition; with a null
        // behavior the safe call makes this a no-op.
        if (bottomSheetBehavior == null || bottomSheetBehavior?.state != newState) {
            bottomSheetBehavior?.state = newState
        }
    }

    private fun doConfirmAction() {
        // confirmEdit fires only while a list fragment is attached; the panel collapses and
        // reports disappearance in every case.
        if (contentFragment?.hasAdded() == true) {
            proEffectCateListener?.confirmEdit()
        }
        showEffectCate()
        proEffectCateListener?.catePanelDidDisAppear()
    }

    override fun onDestroyView() {
        // Only the superclass runs; rootView keeps its reference to the old view.
        super.onDestroyView()
    }

    /**
     * 步骤：
     *      1、拿到筛选出的特效，其实也就是EffectWrapper系列的资源
     *      2、缓存EffectWrapper在viewModel中
     */
    private fun saveSameTmpCateData() {
        // Does nothing when no effect context exists.
        proVideoEditViewModel.getAllEffectContext()?.let {
            val oldEffects = it.filter { effect ->
                effect.wrapper != null && effect.config?.item != null
                        && effect.config?.item?.actionType == 1
            }

            // Keyed by effType, so duplicates collapse: if two effects both have effType "x", the
            // later one in the list is the one saved, while the key keeps the position where "x"
            // first appeared.
            val transHashMap: LinkedHashMap<String, EffectWrapper> = LinkedHashMap()
            oldEffects.forEach {
                transHashMap[it.config.item.effType] = it.wrapper
            }

            transHashMap.forEach {
                // Each remaining pair is handed to the category view model one at a time, in the
                // map's order.
                proEffectCateViewModel.saveSingleActionEffectItem(it.key, it.value)
            }
        }
    }

    /**
     * Must be set for any of the panel callbacks to reach the host; every call site uses a safe
     * call.
     */
    fun setListener(l: ProEffectCateListener) {
        this.proEffectCateListener = l
    }

    /**
     * Callbacks for the host that owns this panel: applying chosen effects, and the effect list
     * opening or closing.
     */
    interface ProEffectCateListener {

        // confirm

        fun confirmEdit()

        // 展开特效列表面板

        fun catePanelDidAppear()

        // 收起特效列表面板，回到分类列表

        fun catePanelDidDisAppear()
    }
}
