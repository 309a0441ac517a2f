/*
 * Shows one effect category as a five-column grid that loads page by page, and turns a tap on a
 * cell into an add or remove request on the activity-scoped editing view model. The
 * fragment-scoped list view model loads pages, and the result observer fills the adapter and
 * advances pageNum. A tap first makes sure the item's font and effect archive are on the device,
 * downloading them if needed, and only then calls setEffectClickResult. Add and remove results
 * come back through LiveData and update tmpAddEffectItemList and the highlighted cell. Set-up runs
 * in a fixed order: onCreate reads the category, then onActivityCreated runs initView,
 * initListener and initData.
 */
package com.ai.material.pro.ui.panel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectContext
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.ui.LiveDataResumedObserver
import com.ai.material.pro.ui.ProBaseFragment
import com.ai.material.pro.ui.ProVideoEditViewModel
import com.ai.material.pro.ui.panel.download.EffectDownloadTask
import com.ai.material.pro.ui.panel.download.FontManger
import com.ai.material.pro.ui.panel.download.ProDownloadService
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.dralavo.commonutil.util.DimensionUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.utils.VeGridItemDecoration

import com.ai.material.proeditor.R

import network.NetworkUtil

import com.dralavo.log.Logger

import kotlin.math.max

class ProEffectListFragment : ProBaseFragment() {

    private val proEffectViewModel: ProVideoEditViewModel by activityViewModels()
    private val effectCateViewModel : ProEffectMainViewModel by activityViewModels()
    /**
     * Wrappers of effects added from this panel and not yet removed; actionType 2 results pile up
     * here, while any other result replaces the whole list with a single entry.
     */
    private var tmpAddEffectItemList = arrayListOf<EffectWrapper>()
    /**
     * The last tapped item; the effectUpdate observer compares against it so a click can carry on
     * once that item's download finishes.
     */
    private var currClickEffectItem : EffectItem?=null
    /**
     * Scoped to this fragment, unlike the two activity-scoped view models shared with other
     * panels.
     */
    private val effectListViewModel : ProEffectListViewModel by lazy {
        ViewModelProvider(this).get(ProEffectListViewModel::class.java)
    }
    private val effectListAdapter: ProEffectListAdapter by lazy {
        // Cell width is what is left after six gaps (both edges plus four between cells). For
        // example, a 1080 px screen with 20 dp = 60 px gives 1080 - 60 * 6 = 720, so each cell is
        // 144 px.
        val spaceOfScreen = DimensionUtil.getScreenWidth() - DimensionUtil.dpToPx(SPAN_SPACE_DP) * (SPAN_COUNT + 1)
        val divideWidth = spaceOfScreen / SPAN_COUNT
        ProEffectListAdapter(activity, divideWidth)
    }
    /**
     * Blocks a second add while one is pending; the add and remove result observers reset it.
     */
    private var effectAdding = false
    private var effectCate: EffectCategory? = null
    private fun initView() {
        requireView().also { rootView ->
            VeGridItemDecoration(DimensionUtil.dpToPx(SPAN_SPACE_DP), 0).apply {
                setIncludeEdge(true)
                setDrawHorizontal(true) //是否绘制水平分割
            }.run {
                rootView.findViewById<RecyclerView>(R.id.contentRv).addItemDecoration(this)
            }

            val gridLayoutManager = GridLayoutManager(activity, SPAN_COUNT)
            rootView.findViewById<RecyclerView>(R.id.contentRv).layoutManager = gridLayoutManager
            rootView.findViewById<RecyclerView>(R.id.contentRv).adapter = effectListAdapter
        }
        // effectCate was read in onCreate, which runs before onActivityCreated calls this.
        effectListViewModel.effectCate = effectCate
    }

    private fun initListener() {
        effectListAdapter.loadMoreModule.setOnLoadMoreListener(
            object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // Requests the page stored in pageNum, which the result observer advances
                    // after each successful page.
                    effectListViewModel.loadEffectList(effectCate?.type, effectListViewModel.pageNum)
                }
            }
        )

        observeBy(effectListViewModel.effectListResultRsp, Observer {
            if (!isAdded||null==it) {
                return@Observer
            }
            // A null data list or a negative code counts as failure; a toast is shown only for
            // network results, saying "no data" when the network is up and "network error"
            // otherwise.
            if (it.data == null || it.code < 0) {
                effectListAdapter.loadMoreModule.loadMoreFail()
                if (it.isFromNet) {
                    if (NetworkUtil.isNetworkAvailable(activity)) {
                        VeServices.getInstance().apply {
                            toastService.showToast(R.string.video_editor_no_data)
                        }
                    } else {
                        VeServices.getInstance().apply {
                            toastService.showToast(R.string.video_editor_network_error)
                        }
                    }
                }
            } else {
                Logger.d(TAG, "page:${it.page},data.totalPageCount:${it.totalPageCount}")
                it.data?.let { data ->
                    if (it.page == 1) {
                        effectListAdapter.setList(data)
                    } else {
                        effectListAdapter.addData(data)
                    }
                }
                // More pages exist only when this page is below the total and not empty. Page 2 of
                // 3 with items sets pageNum to 3; page 3 of 3, or an empty page, ends loading.
                if (it.page < it.totalPageCount && (it.data?.isNotEmpty() == true)) {
                    effectListAdapter.loadMoreModule.loadMoreComplete()
                    effectListViewModel.pageNum = it.page +1
                } else {
                    effectListAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        })
        effectListAdapter.setOnItemClickListener { _, _, position ->
            val item = effectListAdapter.getItem(position)
            item?.let {
                currClickEffectItem = it
                // Per the inline note, the entry with id -1 stands for "no effect" and clears this
                // panel's effects instead of adding one.
                if(it.id==-1){
                    //点击的是无效果
                    clearPreviewEffect(it)
                }else {
                    //还需保证字体文件的加载
                    if(!checkFontLoadStatus(it)){
                        // When a font fetch was started, the tap stops here and no effect download
                        // is started.
                        return@setOnItemClickListener
                    }

                    //还需考虑本地缓存
                    checkEffectLoadStatus(it)
                }
            }
        }
        // Refreshes the changed cell with a partial payload, matching by both id and type.
        observeBy(effectListViewModel.effectUpdate, Observer { item ->
            val index = effectListAdapter.data.indexOfFirst {
                it.id == item.id && it.type == item.type
            }
            if (index != -1) {
                effectListAdapter.notifyItemChanged(
                    index, hashMapOf(
                        "PAYLOAD_EVENT" to "event_status",
                    )
                )
            }
            // Carries on the pending click only for the same item, once it has status 1 and a zip
            // path.
            if (currClickEffectItem!=null && currClickEffectItem==item && item.status==1
                && item.effectZipPath!=null) { //下载完成，处理点击后的执行事件
                setEffectClickResult(item)
            }
        })
        // effectAdding is reset before any filtering, so results ignored here still unblock new
        // taps.
        observeBy(proEffectViewModel.addEffectResult, object : LiveDataResumedObserver<EffectContext>(this) {
            override fun onResumeChanged(data: EffectContext?) {
                effectAdding = false
                val item = data?.config?.item
                if (data == null || item == null) {
                    return
                }
                // Ignores results for another category, except items with id 0.
                if (item.effType != effectCate?.type && item.id!=0) {
                    return //不是当前面板元素
                }
                clearSelectStatus(effectListAdapter.selectEffectItem)
                setItemSelectStatus(item)
                // For actionType 2 results the list grows; any other result replaces the list and
                // records the wrapper per category type. effectCate!! throws if no category was
                // passed.
                if (item.actionType == 2) {
                    tmpAddEffectItemList.add(data.wrapper)
                } else {
                    //单个元素的表现特效的添加，替换，删除
                    tmpAddEffectItemList.clear()
                    tmpAddEffectItemList.add(data.wrapper)
                    //记录单一功能的效果列表
                    effectCateViewModel.saveSingleActionEffectItem(effectCate!!.type,data.wrapper )
                }
            }
        })
        observeBy(proEffectViewModel.removeEffectsResult, object : LiveDataResumedObserver<List<EffectWrapper>>(this) {
            override fun onResumeChanged(data: List<EffectWrapper>?) {
                // A removal started through removeEffectList is handled once by its pending
                // callback, which is then dropped. Otherwise the removal came from elsewhere, and
                // panel state and selection are brought in line.
                if (tmpEffectRemoveObserver != null) {
                    tmpEffectRemoveObserver!!.onChanged(data)
                    tmpEffectRemoveObserver = null
                } else {
                    effectAdding = false
                    data?.forEach {
                        tmpAddEffectItemList.remove(it)
                    }
                    //单个元素的表现特效的添加，替换，删除
                    effectCate?.type?.let { type ->
                        if (effectCate?.actionType == 1) {
                            effectCateViewModel.removeSingleActionEffectItem(type)
                        }
                    }
                    clearSelectStatus(effectListAdapter.selectEffectItem)
                    setItemSelectStatus(null)
                }
            }
        })
        // Moves the highlight to whatever item the editor reports as selected; setItemSelectStatus
        // also accepts null.
        proEffectViewModel.editEffectSelectResult.observe(viewLifecycleOwner, {
            it.let { item ->
                clearSelectStatus(effectListAdapter.selectEffectItem)
                setItemSelectStatus(item)
            }
        })
    }

    /**
     * Returns true when the tap may go on. Any fontStatus other than -1 or 2 passes at once.
     * Otherwise only the first input's font is checked: if it needs a download and the view model
     * reports a fetch started, the result is false; if not, the status becomes 1.
     */
    private fun checkFontLoadStatus(it: EffectItem): Boolean {
        if(it.fontStatus!=-1&&it.fontStatus!=2)
        {
            return true
        }
        it.inputList?.firstOrNull()?.let { inputBean->
            if(FontManger.needDownloadFont(inputBean.fontName)){
                val needFecth=effectListViewModel.getFontUrlAndDownload(it)
                if(needFecth)
                    return false
            }
        }
        // The font is on the device.
        it.fontStatus = 1;
        return true;
    }

    /**
     * Status 1 is used only with a zip path and is marked 2 without one. Status 2 or -1 is set to
     * 0 before a download starts, so further taps fall into the empty branch and start no second
     * task.
     */
    private fun checkEffectLoadStatus(it: EffectItem) {
        when (it.status) {
            1 -> {
                if(it.effectZipPath==null)
                    it.status = 2;//路径异常
                else
                    setEffectClickResult(it)

            }
            2, -1 -> {
                it.status = 0
                ProDownloadService.startTask(
                    EffectDownloadTask(it)
                )
            }
            else -> {

            }
        }
    }

    /**
     * Holds a single pending removal callback; a new removeEffectList call replaces any callback
     * still waiting.
     */
    private var tmpEffectRemoveObserver: Observer<List<EffectWrapper>>? = null
    /**
     * Removes this panel's tracked effects, or, if there are none, the saved single-action effect
     * for the category. The copy fixes the expected count, and only a result of that same size
     * counts as success.
     */
    private fun clearPreviewEffect(it: EffectItem) {
        val removeEffects = arrayListOf<EffectWrapper>()
        removeEffects.addAll(tmpAddEffectItemList)
        if (removeEffects.size == 0) {
            // 无临时效果时，取当前类型的单一功能效果
            effectCate?.type?.let { type ->
                effectCateViewModel.getSingleActionEffectByType(type)?.let {
                    removeEffects.add(it)
                }
            }
        }
        if (removeEffects.size > 0) {
            removeEffectList(removeEffects, Observer {
                Logger.i(TAG, "removeEffects callback 2")
                if (it != null && it.size == removeEffects.size) {
                    Logger.i(TAG, "removeEffects success 2")
                    tmpAddEffectItemList.clear()
                    //如果有单一功能效果，在移除时，也dell掉对应列表缓存的数据
                    effectCate?.type?.let { type ->
                        effectCateViewModel.removeSingleActionEffectItem(type)
                    }
                    clearSelectStatus(effectListAdapter.selectEffectItem)
                    setItemSelectStatus(null)
                }
            })
        }
    }

    /**
     * The callback must be stored before the request, because the removeEffectsResult observer
     * reads it when the result arrives.
     */
    private fun removeEffectList(removeEffects: List<EffectWrapper>, effectRemoveObserver: Observer<List<EffectWrapper>>) {
        tmpEffectRemoveObserver = effectRemoveObserver
        proEffectViewModel.removeEffects(removeEffects)
    }

    private fun clearSelectStatus(item: EffectItem?) {
        if(item==null)
            return
        effectListAdapter.notifyItemChanged(
            effectListAdapter.data.indexOf(item), hashMapOf(
                "PAYLOAD_EVENT" to "event_sel",
                "PAYLOAD_PARAM" to false
            )
        )
    }

    private fun setItemSelectStatus(item:EffectItem?){
        item?.let {
            effectListAdapter.notifyItemChanged(
                effectListAdapter.data.indexOf(it), hashMapOf(
                    "PAYLOAD_EVENT" to "event_sel",
                    "PAYLOAD_PARAM" to true
                )
            )
            // max(0, …) keeps the scroll target from going negative when the item is not in the
            // list.
            val position = effectListAdapter.data.indexOf(it)
            requireView().findViewById<RecyclerView>(R.id.contentRv)
                .smoothScrollToPosition(max(0,position))
        }
        // Stored even when null, so the re-tap check in setEffectClickResult sees that nothing is
        // selected.
        effectListAdapter.selectEffectItem = item
    }

    /**
     * For actionType 1 categories, a re-tap on the selected item does nothing, and any previous
     * effect is removed first. The add is requested only after the removed count matches. Other
     * categories add at once, so their effects stack.
     */
    private fun setEffectClickResult(effectItem: EffectItem) {
        if (effectAdding) return
        if (effectCate?.actionType == 1) {
            if (effectListAdapter.selectEffectItem == effectItem) {
                return
            }
            val removeEffects = arrayListOf<EffectWrapper>()
            if (tmpAddEffectItemList.size > 0) {
                removeEffects.addAll(tmpAddEffectItemList)
            }
            if (removeEffects.size == 0) {
                effectCateViewModel.getSingleActionEffectByType(effectItem.effType)?.let {
                    removeEffects.add(it)
                }
            }
            if (removeEffects.size > 0) {
                removeEffectList(removeEffects, Observer {
                    Logger.i(TAG, "removeEffects callback")
                    if (it != null && it.size == removeEffects.size) {
                        Logger.i(TAG, "removeEffects success")
                        effectAdding = true
                        proEffectViewModel.effectItemClickResult.value = effectItem
                    }
                })
            } else {
                effectAdding = true
                proEffectViewModel.effectItemClickResult.value = effectItem
            }

        } else {
            effectAdding = true
            proEffectViewModel.effectItemClickResult.value = effectItem
        }
    }

    private fun initData(savedInstanceState: Bundle?) {
        effectListViewModel.loadEffectList(effectCate?.type, effectListViewModel.pageNum)
    }

    /**
     * Reports true when nothing was added or every tracked effect was removed, and false when the
     * removed count differs.
     */
    fun clearEffects(observer: Observer<Boolean>) {
        if(tmpAddEffectItemList.size>0){
            removeEffectList(tmpAddEffectItemList, Observer {
                Logger.i(TAG, "removeEffects callback 3")
                if (it != null && it.size == tmpAddEffectItemList.size) {
                    Logger.i(TAG, "removeEffects success 3")
                    tmpAddEffectItemList.clear()
                    observer.onChanged(true)
                }else
                    observer.onChanged(false)
            })
        }else
            observer.onChanged(true)
    }

    companion object {
        private const val SPAN_SPACE_DP = 20f
        private const val SPAN_COUNT = 5
        private const val TAG = "ProEffectContentFragment"
        private const val EXTRA_EFFECT_CATEGORY = "EXTRA_effect_category"

        @JvmStatic
        fun newInstance(effectCate: EffectCategory): ProEffectListFragment {
            val fragment = ProEffectListFragment()
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_EFFECT_CATEGORY, effectCate)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If no arguments were set, the category stays null and list loads use a null type.
            effectCate = it.getSerializable(EXTRA_EFFECT_CATEGORY) as EffectCategory?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return VeServices.getInstance().getLayoutInflater(this)
            .inflate(R.layout.material_pro_fragment_effect_content, container, false)
    }

    /**
     * initView hands the category to the list view model, and initListener registers observers
     * before initData starts the first page load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        initListener()
        initData(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * True while any effect added from this panel is still tracked.
     */
    fun hasAdded(): Boolean {
        return tmpAddEffectItemList.size>0
    }

}
