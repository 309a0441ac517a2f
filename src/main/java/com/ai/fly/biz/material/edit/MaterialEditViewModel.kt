/*
 * Loads one material by id and publishes it together with a one-shot state event. loadMaterial
 * posts LOADING and starts the service call. onMaterialLoaded then posts either the first item
 * with SUCCESS, or a null item with an error. The loading flag blocks overlapping requests: a
 * repeated call while loading only posts LOADING again.
 */
package com.ai.fly.biz.material.edit

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ai.fly.R
import com.ai.fly.base.bean.BasicRestResponse
import com.ai.fly.base.bean.RestResponse
import com.ai.fly.common.mvvm.SingleLiveEvent
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.material.edit.MaterialEditService
import com.bi.basesdk.pojo.MaterialItem
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.arch.viewmodel.CallResult
import tv.athena.core.axis.Axis

class MaterialEditViewModel(private val context: Application) : BaseAndroidViewModel(context) {
    private val materialService: MaterialEditService =
        Axis.getService<MaterialEditService>(MaterialEditService::class.java)!!

    private val materialItem = MutableLiveData<MaterialItem>()
    /**
     * Set before the request starts and cleared on every result, whether success or failure.
     */
    private var loading: Boolean = false
    private val stateEvent = SingleLiveEvent<UiState>()

    fun getStateEvent(): LiveData<UiState> = stateEvent
    fun getMaterialItem(): LiveData<MaterialItem> = materialItem

    fun loadMaterial(materialId: String) {
        if (loading) {
            stateEvent.postValue(UiState.LOADING)
        } else {
            loading = true
            stateEvent.postValue(UiState.LOADING)
            val result = materialService.getMaterialById(materialId)
            newCall(result) { onMaterialLoaded(it) }
        }
    }

    fun onPositionSelected(position: Int) {
    }

    private fun onMaterialLoaded(result: CallResult<RestResponse<List<MaterialItem>>>) {
        loading = false
        val materialItemList = result.data?.data

        if (!materialItemList.isNullOrEmpty()) {
            // Only the first item is used. An empty list is handled as a failed load.
            materialItem.postValue(materialItemList.first())
            stateEvent.postValue(UiState.SUCCESS)
        } else {
            materialItem.postValue(null)
            // The server message is used only when the response is a BasicRestResponse with a
            // non-null msg; otherwise the generic load-failed string is shown.
            var msg = (result.data as? BasicRestResponse)?.msg
            if (msg == null) {
                msg = context.getString(R.string.app_load_failed)
            }
            stateEvent.postValue(UiState.error(msg))
        }
    }
}
