/*
 * Holds state for the pro effect panel: it fetches all effect categories from the server API off
 * the main thread and publishes them through a LiveData, and keeps an in-memory map of one chosen
 * effect per action type that callers save, read and remove.
 */
package com.ai.material.pro.ui.panel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.proServerAPI
import com.ai.material.pro.ui.panel.repo.FetchResult
import com.ai.material.pro.ui.panel.repo.IProEditorServerApi
import com.yy.bi.videoeditor.interfaces.VeServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProEffectMainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives a value only when the fetch returns non-null; a missing server API or a null result
     * posts nothing.
     */
    internal val effectCategoryRsp = MutableLiveData<FetchResult<List<EffectCategory>>>()

    /**
     * Keyed by type; saving again for the same type replaces the earlier effect, and unknown types
     * read as null.
     */
    private val singleActionMap = HashMap<String, EffectWrapper>()

    private var serverAPI: IProEditorServerApi? = VeServices.getInstance().proServerAPI

    fun loadEffectCategory() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                serverAPI?.fetchAllEffectCategory()
            }?.let {
                effectCategoryRsp.postValue(it)
            }
        }
    }

    fun getSingleActionEffectByType(type: String) = singleActionMap[type]

    fun removeSingleActionEffectItem(type: String) {
        singleActionMap.remove(type)
    }

    fun saveSingleActionEffectItem(type: String, effectItem: EffectWrapper) {
        singleActionMap[type] = effectItem
    }
}
