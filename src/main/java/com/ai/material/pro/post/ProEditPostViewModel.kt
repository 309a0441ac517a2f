/*
 * Uploads pro-edit material and publishes the outcome as LiveData. uploadProEditMaterial gets
 * ProEditPostService through Axis and passes its observable to newCall. It keeps the returned
 * Cancelable, whose callback writes the response's data into materialUploadResult. cancelPost acts
 * only on that stored call, so it does nothing before an upload starts or after a cancel.
 */
package com.ai.material.pro.post

import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.reactivex.functions.Consumer
import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.pro.post.bean.ProMaterialUploadResult
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.arch.viewmodel.Cancelable
import io.reactivex.Observable
import tv.athena.core.axis.Axis

class ProEditPostViewModel(application: Application) : BaseAndroidViewModel(application) {
    val materialUploadResult = MutableLiveData<ProMaterialUploadResult?>()
    private var postCancelable: Cancelable? = null

    fun cancelPost() {
        if (postCancelable == null || postCancelable!!.isCanceled) return
        postCancelable!!.cancel()
    }

    fun uploadProEditMaterial(
        postParam: ProMaterialPostParam,
        progress: Consumer<Float>?
    ) {
        val proEditPostService = Axis.getService(
            ProEditPostService::class.java
        )
        // If the service or its observable is null, no call is made, and observers get no value
        // for this attempt.
        if (proEditPostService != null) {
            val observable: Observable<ProMaterialUploadResult>? = proEditPostService.uploadProEditMaterial(
                postParam, progress
            )
            if (observable != null) {
                postCancelable = newCall(observable) { response ->
                    materialUploadResult.value = response?.data
                }
            }
        }
    }
}
