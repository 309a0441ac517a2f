/*
 * Builds a paged list of effect items for one category and keeps each item's effect and font
 * download state current. loadEffectList fetches a page on the IO dispatcher. processEffectListRsp
 * drops ids already shown and stamps status from local files and in-flight downloads. The result
 * then replaces or extends effectList. Download callbacks from ProDownloadService find the
 * matching item in effectList, change its status fields in place and emit it through effectUpdate.
 * initFirstList is expected to run before page one, because a later call replaces the loaded list
 * with only the leading items.
 */
package com.ai.material.pro.ui.panel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ai.material.pro.proServerAPI
import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.ui.panel.download.BaseDownloadTask
import com.ai.material.pro.ui.panel.download.EffectDownloadTask
import com.ai.material.pro.ui.panel.download.FontDownloadTask
import com.ai.material.pro.ui.panel.download.FontManger
import com.ai.material.pro.ui.panel.download.ProDownloadListener
import com.ai.material.pro.ui.panel.download.ProDownloadService
import com.ai.material.pro.ui.panel.repo.FetchResult
import com.ai.material.pro.ui.panel.repo.IProEditorServerApi
import com.ai.material.proeditor.R
import com.dralavo.commonutil.util.FileHashUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dralavo.log.Logger
import tv.athena.util.RuntimeInfo

/**
 * pro editor表情列表
 *
 */
class ProEffectListViewModel(application: Application) : AndroidViewModel(application),
    ProDownloadListener<BaseDownloadTask<*>> {

    companion object {
        private const val TAG = "ProEffectListViewModel"
    }

    /**
     * Carries the fetch result copied with data replaced by the processed page and page set to the
     * requested page number.
     */
    val effectListResultRsp = MutableLiveData<FetchResult<List<EffectItem>?>>()

    /**
     * Accumulated list shown to the user: page one replaces it, later pages extend it.
     */
    val effectList = MutableLiveData<List<EffectItem>>()

    /**
     * Emits one item whose status fields were changed in place, so an observer can refresh just
     * that entry.
     */
    val effectUpdate = MutableLiveData<EffectItem>()

    /**
     * Its type and actionType are stamped on every fetched item, and actionType 1 also adds the
     * placeholder item on page one.
     */
    internal var effectCate: EffectCategory? = null
    private var isInit = false


    /**
     * Leading items kept ahead of page one and used as the duplicate filter for page one;
     * initFirstList publishes this same instance as effectList's value.
     */
    internal val sameFirstList: ArrayList<EffectItem> = ArrayList()

    /**
     * When this is null, loadEffectList receives null and publishes nothing.
     */
    internal var serverAPI: IProEditorServerApi? = VeServices.getInstance().proServerAPI

    var pageNum = 1

    init {
        // Registers for download callbacks for the view model's lifetime; onCleared undoes it.
        ProDownloadService.register(this)
    }

    /**
     * 添加第一个为特殊类型的effect
     */
    private fun addSpecialNoneEffect(list: MutableList<EffectItem>?) {
        // The placeholder has id -1 and goes to index 0 of the processed page, so after merging it
        // sits right after the leading items.
        if (null != list && effectCate?.actionType == 1) {
            EffectItem().also {
                it.id = -1
                list.add(0, it)
            }

        }
    }

    /**
     * Falls back to an empty list before any value is set, so callers can search it without a null
     * check.
     */
    internal fun getCurEffectList(): List<EffectItem> = effectList.value ?: mutableListOf()


    fun loadEffectList(
        type: String?,
        curPage: Int,
        countPerPage: Int = 15
    ) {
        viewModelScope.launch {
            val result: FetchResult<List<EffectItem>?>? = withContext(Dispatchers.IO) {
                @Suppress("UNCHECKED_CAST")
                serverAPI?.fetchEffectListByCategory(type, curPage, countPerPage) as FetchResult<List<EffectItem>?>?
            }
            // Skips publishing if the scope was cancelled while the request ran.
            if (isActive) {
                // A null result, for example from a null serverAPI, posts nothing at all.
                result?.let { fetchResult ->
                    val dataList = processEffectListRsp(curPage, fetchResult)
                    val curResult = FetchResult(fetchResult).also {
                        it.data = dataList
                        it.page = curPage
                    }
                    curResult.data.let { list ->
                        if (list != null) {
                            // With 3 leading items and 15 new items plus the placeholder,
                            // effectList becomes 3 + 16 = 19 entries.
                            if (curPage == 1) { //第一页

                                //前面加上初始列表
                                val appendList = ArrayList(sameFirstList)
                                appendList.addAll(list)
                                effectList.value = appendList
                            } else {

                                // A fresh list is built rather than mutating the current one, so
                                // observers receive a new value.
                                val targetList = arrayListOf<EffectItem>()
                                if (getCurEffectList().isNotEmpty()) {
                                    targetList.addAll(getCurEffectList())
                                }
                                targetList.addAll(list)
                                effectList.value = targetList
                            }
                        }
                    }
                    // Posted rather than set, so it is delivered after effectList's immediate
                    // update. It is still posted when data is null, which leaves effectList
                    // untouched.
                    effectListResultRsp.postValue(curResult)
                }
            }
        }
    }

    /**
     * 对数据做预处理
     * 1、添加第一个为特殊空白模板
     * 2、更新下载状态
     */
    internal fun processEffectListRsp(
        curPage: Int,
        fetchResult: FetchResult<List<EffectItem>?>?
    ): MutableList<EffectItem>? {
        // Null data returns null, so the caller changes effectList not at all.
        val list = fetchResult?.data ?: return null
        // Ids already shown: the leading list on page one, otherwise the whole current list. With
        // current ids {4, 7} and a server page of 7 and 9, only 9 is kept.
        val singleCheck = HashSet<Int>()
        if (curPage == 1) {
            sameFirstList.forEach { it ->
                singleCheck.add(it.id)
            }
        } else {
            getCurEffectList().forEach {
                singleCheck.add(it.id)
            }
        }

        //有可能服务器返回的list中包含了已有的数据，这里做过滤
        val targetList = list.filterTo(ArrayList()) {
            // singleCheck中没有的数据才add到targetList中
            return@filterTo !singleCheck.contains(it.id)
        }

        val convertList = targetList.toMutableList()
        convertList?.forEach {
            val fontName = it.inputList?.firstOrNull()?.fontName

            // fontStatus -1 means the font must still be fetched. fontStatus 1 means it is present
            // locally, with fontPath pointing at the font file.
            if (FontManger.needDownloadFont(fontName)) {
                it.fontStatus = -1
                it.fontPath = null
                it.fontUrl = null
            } else {
                it.fontStatus = 1
                it.fontPath =
                    fontName?.let { name -> FontManger.getFontFile(name).absolutePath }
                it.fontUrl = null
            }


            // The task is built only to derive the zip path and its hash, which is the tag used to
            // look up an in-flight download.
            val task: BaseDownloadTask<EffectItem> = EffectDownloadTask(it)
            val downloadTag = FileHashUtil.hash(task.path)
            val zipPathFile = File(task.path)
            it.effType = effectCate?.type ?: ""
            it.actionType = effectCate?.actionType ?: -1
            // Status starts at -1. It becomes 1 with effectZipPath set when the zip file exists,
            // or 0 when a download with this tag is running.
            it.status = -1
            if (zipPathFile.isFile && zipPathFile.exists()) {
                it.status = 1
                it.effectZipPath = task.path

            } else if (ProDownloadService.isDownloading(downloadTag)) {
                it.status = 0
            }
            if (effectCate?.actionType == 1) {
                //特殊类型，无效果
                it.actionType = 1
            } else if (effectCate?.actionType == 2) {
                it.actionType = 2
            }
        }
        // The placeholder is added after duplicate filtering, so its id -1 is never filtered out.
        if (curPage == 1) { //第一页要增加空白的数据
            addSpecialNoneEffect(convertList)
        }
        return convertList
    }


    /**
     * 通过字体的名字去获取对应的字体的url，然后下载字体资源
     */
    fun getFontUrlAndDownload(effectItem: EffectItem): Boolean {
        // Returns false without any request when the item has no input. True only means the lookup
        // was started, not that a download began.
        val inputBean = effectItem.inputList?.firstOrNull() ?: return false
        viewModelScope.launch {
            val fontResult = FontManger.getFontUrlByName(listOf(inputBean.fontName))
            // The lookup counts as successful only with code 0 and non-empty data.
            if (fontResult != null && fontResult.code == 0 && fontResult.data?.isNotEmpty() == true) {
                fontResult.data?.firstOrNull()?.let { curFontBean ->
                    curFontBean.fontUrl?.let {
                        // fontUrl is stored before the task starts because the font callbacks find
                        // the item by fontUrl.
                        effectItem.fontUrl = it
                        val fontDownloadTask =
                            FontDownloadTask(effectItem)
                        ProDownloadService.startTask(fontDownloadTask)
                    }
                        ?: run {
                            // The toast shows -148 as the code when the lookup succeeded but
                            // returned no URL. The item is then marked failed in place without
                            // emitting effectUpdate.
                            VeServices.getInstance().toastService.showToast(
                                RuntimeInfo.sAppContext.getString(
                                    R.string.video_editor_load_failed_with_code,
                                    -148
                                )
                            )
                            effectItem.fontStatus = 2
                        }
                }
            } else {
                // A null result shows -99 as the code in both the toast and the log.
                VeServices.getInstance().toastService.showToast(
                    RuntimeInfo.sAppContext.getString(
                        R.string.video_editor_load_failed_with_code,

                        fontResult?.code ?: -99
                    )
                )
                Logger.warn(
                    TAG,
                    "failed to get font. %s(%d)",
                    fontResult?.message ?: "null",
                    fontResult?.code ?: -99
                )
            }
        }
        return true
    }

    /**
     * 初始化数据源
     */
    fun initFirstList(
        firstDataList: List<EffectItem>
    ) {
        // Only the first call seeds the leading list; later calls are ignored.
        if (isInit) {
            return
        }
        isInit = true
        sameFirstList.addAll(firstDataList)

        effectList.value = sameFirstList
    }


    override fun onCleared() {
        // Unregisters so the service stops calling back into a cleared view model.
        ProDownloadService.unRegister(this)
        super.onCleared()
    }

    override fun onFailure(extra: Any?, task: BaseDownloadTask<*>?, e: Throwable?) {
        Logger.debug(
            TAG,
            "onFailure:url:${task?.url},path:${task?.path}"
        )
        if (task is EffectDownloadTask) {
            // Effect tasks match on both id and videoSource equal to the task URL. Status 2 marks
            // the download as failed.
            getCurEffectList().find { it.id == task.id.toInt() && it.videoSource == task.url }
                ?.let {
                    it.status = 2
                    effectUpdate.value = it
                }
        } else if (task is FontDownloadTask) {
            // Font tasks match the first item with the same fontUrl.
            getCurEffectList().find { it.fontUrl == task.extData.fontUrl }?.let {
                it.fontStatus = 2
                effectUpdate.value = it
            }
        }
    }

    override fun onLoading(extra: Any?, task: BaseDownloadTask<*>?, progress: Float) {
        Logger.debug(
            TAG,
            "onLoading:url:${task?.url},path:${task?.path}"
        )

        if (task is EffectDownloadTask) {
            val curItem =
                getCurEffectList().find { it.id == task.id.toInt() && it.videoSource == task.url }
            // Progress events repeat, so nothing is emitted when this item is already the latest
            // update and already marked loading. This avoids one emission per progress tick.
            if (effectUpdate.value == curItem && effectUpdate.value != null && curItem?.status == 0) {
                return
            } else {

                if (curItem != null) {
                    curItem.status = 0
                    effectUpdate.value = curItem
                }
            }
        } else if (task is FontDownloadTask) {
            val curItem =
                getCurEffectList().find { it.fontUrl == task.extData.fontUrl }

            if (effectUpdate.value == curItem && effectUpdate.value != null && curItem?.fontStatus == 0) {
                return
            } else {
                curItem?.fontStatus = 0
                if (curItem != null) {
                    // Unlike the other branches, the font progress update is posted and so
                    // delivered asynchronously.
                    effectUpdate.postValue(curItem)
                }
            }
        }
    }

    override fun onStart(extra: Any?, task: BaseDownloadTask<*>?) {
        Logger.debug(
            TAG,
            "onStart:url:${task?.url},path:${task?.path}"
        )
        if (task is EffectDownloadTask) {
            getCurEffectList().find { it.id == task.id.toInt() && it.videoSource == task.url }
                ?.let {
                    it.status = 0
                    effectUpdate.value = it
                }
        } else if (task is FontDownloadTask) {
            getCurEffectList().find { it.fontUrl == task.extData.fontUrl }
                ?.let {
                    it.fontStatus = 0
                    effectUpdate.value = it
                }
        }
    }

    override fun onSuccess(extra: Any?, task: BaseDownloadTask<*>?) {
        Logger.debug(
            TAG,
            "onSuccess:url:${task?.url},path:${task?.path}"
        )
        if (task is EffectDownloadTask) {
            getCurEffectList().find { it.id == task.id.toInt() && it.videoSource == task.url }
                ?.let {
                    it.status = 1
                    // Storing the zip path gives the item the same state that processEffectListRsp
                    // assigns when the file already exists on disk.
                    it.effectZipPath = task.path
                    effectUpdate.value = it
                }

        } else if (task is FontDownloadTask) {
            getCurEffectList().find { it.fontUrl == task.extData.fontUrl }
                ?.let {
                    it.fontStatus = 1
                    // The downloaded font's path replaces the null fontPath set while the font was
                    // still missing.
                    it.fontPath = task.path
                    effectUpdate.value = it
                }
        }
    }
}
