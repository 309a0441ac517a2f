package com.ai.material.pro.post

import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.pro.post.bean.ProMaterialUploadResult
import io.reactivex.Observable
import io.reactivex.functions.Consumer

/** Posts a pro-edited material: uploads its cover, result video and project package, then posts them. */
interface ProEditPostService {
    /** [progress] gets the share of the uploads done (0..1). Null when the param names no project package. */
    fun uploadProEditMaterial(param: ProMaterialPostParam, progress: Consumer<Float>?): Observable<ProMaterialUploadResult>?
}
