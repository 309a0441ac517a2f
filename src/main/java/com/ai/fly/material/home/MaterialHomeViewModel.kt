/*
 * Holds the material home screen's LiveData and fills it from service calls. loadData fetches
 * banners and categories on page 1 plus a page of ten materials, while EventBus events trigger the
 * top-4 and floating-window fetches. Each request goes through newCall, whose callback hands the
 * CallResult to a top-level handler that casts its data, posts values and logs or reports
 * failures. The view model registers on EventBus when built and unregisters in onCleared.
 */
package com.ai.fly.material.home

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.ai.fly.base.bean.RestResponse
import com.ai.fly.material.edit.MaterialEditService
import com.ai.fly.material.home.bean.GetBannerCateRsp
import com.ai.fly.material.home.bean.GetMaterialListRsp
import com.ai.fly.material.home.bean.MaterialBanner
import com.ai.fly.material.home.bean.MaterialCategory
import com.bi.basesdk.pojo.MaterialItem
import com.dralavo.arch.repository.DataFrom
import com.dralavo.arch.viewmodel.BaseViewModel
import com.dralavo.arch.viewmodel.CallResult
import com.dralavo.commonutil.util.DimensionUtil
import com.dralavo.log.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import bireport.BiReporter
import repository.DataResult
import tv.athena.core.axis.Axis

class MaterialHomeViewModel : BaseViewModel() {

    /**
     * Set before a request starts and reset first thing in the matching handler; while true,
     * further calls return early.
     */
    var isLoadingTop4 = false
    var isLoadingAds = false

    var mediaSource: String? = null

    @JvmField
    val categories = MutableLiveData<List<MaterialCategory>>()
    @JvmField
    val banners = MutableLiveData<List<MaterialBanner>>()

    @JvmField
    val materialListResult = MutableLiveData<DataResult<GetMaterialListRsp>>()

    @JvmField
    val materialItems = MutableLiveData<List<MaterialItem>>()

    @JvmField
    val adMaterialLiveData = MutableLiveData<Pair<MaterialItem, String>>()

    /**
     * The as cast throws at construction if Axis returns another type or null.
     */
    val homeService = Axis.getService(MaterialHomeService::class.java) as MaterialHomeServiceImpl
    val editService = Axis.getService(MaterialEditService::class.java) as MaterialEditService

    init {
        // 监听插入广告素材 EventBus
        EventBus.getDefault().register(this)
    }

    fun getItemWidth(activity: Activity): Int {
        // Screen width minus 24dp, scaled by 0.21428572. For example, 1080px wide with 24dp as
        // 72px gives 1008 * 0.21428572, which truncates to 216.
        return ((activity.windowManager.defaultDisplay.width - DimensionUtil.dp2px(24f)) * 0.21428572f).toInt()
    }

    // 浮窗素材
    private fun showAdsMaterial(materialId: String?, mediaSource: String) {
        // A null id returns before the loading flag is touched.
        materialId ?: return

        if (isLoadingAds) {
            return
        }
        isLoadingAds = true

        newCall(editService.getMaterialById(materialId)) {
            handleAdMaterialResult(this, mediaSource, it)
        }
    }

    fun loadTop4Material(mediaSource: String) {
        if (isLoadingTop4) {
            Logger.log("NewUserArrangement", "isLoadingTop4 = true")
            return
        }
        isLoadingTop4 = true

        newCall(homeService.getTop4Materials(mediaSource)) { handleTop4Result(this, it) }
    }

    fun loadData(page: Int) {
        // Banners and categories are fetched only for the first page; every page, including 1,
        // also requests ten materials.
        if (page == 1) {
            newCall(homeService.getBannerCategory(true)) {
                handleBannerResult(this, it)
            }
        }

        newCall(homeService.getMaterialList(page, 10, null, null)) {
            handleMaterialListResult(this, page, it)
        }
    }

    /**
     * Always sets error (empty when the throwable or its message is null), pageNum and num.
     * Messages longer than 50 characters also get error_substring with the first 50 characters.
     */
    fun buildErrorParams(throwable: Throwable?, page: Int, num: Int): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["error"] = throwable?.localizedMessage ?: ""
        params["pageNum"] = page.toString()
        params["num"] = num.toString()
        val length = throwable?.localizedMessage?.length ?: 0
        if (length > 50) {
            params["error_substring"] = throwable?.localizedMessage?.substring(0, 50) ?: ""
        }
        return params
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInsertTop4MaterialToListEvent(event: MaterialHomeEvents.InsertTop4MaterialToListEvent) {
        Logger.log("NewUserArrangement", "onInsertTop4MaterialToListEvent(${event.mediaSource})")
        loadTop4Material(event.mediaSource)

        mediaSource = event.mediaSource
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowAdsMaterialByFloatWindow(event: MaterialHomeEvents.ShowAdsMaterialByFloatWindowEvent) {
        Logger.log("NewUserArrangement", "onShowAdsMaterialByFloatWindow(${event.materialId})")
        showAdsMaterial(event.materialId, event.mediaSource)
    }
}

private fun handleMaterialListResult(viewModel: MaterialHomeViewModel, page: Int, result: CallResult<*>) {

    val data = result.data as DataResult<GetMaterialListRsp>?
    data?.run {
        // Stamps the requested page into the response so observers know which page arrived. The
        // result is posted even when it carries an error.
        this.data?.data?.page = page
        viewModel.materialListResult.postValue(this)
    }

    data?.run {
        if (error != null) {
            // Only network-sourced failures are reported, with the fixed page size of 10.
            if (from == DataFrom.NET) {
                BiReporter.getInstance().reportEvent("MaterialListError", "获取素材列表失败", viewModel.buildErrorParams(data?.error, page, 10))
            }
        }
    }
}

private fun handleBannerResult(viewModel: MaterialHomeViewModel, result: CallResult<*>) {
    val data = result.data as DataResult<GetBannerCateRsp>?
    data?.data?.data?.let {
        viewModel.banners.postValue(it.banner)
        viewModel.categories.postValue(it.category)
    }
}

private fun handleAdMaterialResult(viewModel: MaterialHomeViewModel, mediaSource: String, result: CallResult<*>) {
    // Cleared before anything else so a failed or empty response still allows the next request.
    viewModel.isLoadingAds = false

    var isHandle = false
    val data = result.data as RestResponse<List<MaterialItem>>?
    data?.run {
        this.data?.run {
            // isHandle means a list arrived, even an empty one; only a null response or a null
            // list reaches the error logs below.
            isHandle = true

            if (isNotEmpty()) {
                // Only the first item is used, paired with the event's media source.
                viewModel.adMaterialLiveData.postValue(Pair(get(0), mediaSource))
            } else {
                Logger.log("NewUserArrangement", "result size is 0")
            }
        }
    }

    if (!isHandle) {
        Logger.log("NewUserArrangement", "error=${result.error?.message}")
        Logger.log("NewUserArrangement", "error=${data?.code}")
        Logger.log("NewUserArrangement", "error=${data?.msg}")
    }
}

private fun handleTop4Result(viewModel: MaterialHomeViewModel, result: CallResult<*>) {
    // Same shape as handleAdMaterialResult, but the whole non-empty list is posted to
    // materialItems.
    viewModel.isLoadingTop4 = false

    var isHandle = false
    val data = result.data as RestResponse<List<MaterialItem>>?
    data?.run {
        this.data?.run {
            isHandle = true

            if (size > 0) {
                viewModel.materialItems.postValue(this)
            } else {
                Logger.log("NewUserArrangement", "result size is 0")
            }
        }
    }

    if (!isHandle) {
        Logger.log("NewUserArrangement", "error=${result.error?.message}")
        Logger.log("NewUserArrangement", "error=${data?.code}")
        Logger.log("NewUserArrangement", "error=${data?.msg}")
    }
}
