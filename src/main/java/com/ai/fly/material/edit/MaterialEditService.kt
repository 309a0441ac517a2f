package com.ai.fly.material.edit

import com.ai.fly.base.bean.BasicRestResponse
import com.ai.fly.base.bean.RestResponse
import androidx.fragment.app.Fragment
import com.bi.basesdk.pojo.MaterialItem
import io.reactivex.Observable

/** The material server: a material by its id, the editor's extra AI config, and the make/share/download reports. */
interface MaterialEditService {
    fun getMaterialById(biId: String): Observable<RestResponse<List<MaterialItem>>>

    fun getAiExtConf(): Observable<RestResponse<Any>>

    fun reportShareMaterialLog(biId: String, channel: String): Observable<BasicRestResponse>

    /** result: 0 started, 1 made, 2 failed. */
    fun reportMakeMaterialLog(biId: String, result: Int): Observable<BasicRestResponse>

    /** flag: 0 at the start of a make, 1 at its end. */
    fun reportMaterialMakeDetail(biId: String, spendTime: Int, flag: Int): Observable<BasicRestResponse>

    fun reportSourceDownload(biId: String, status: Int, spendSecs: Int, spendMs: Long, url: String, extra: String?): Observable<BasicRestResponse>

    /** The result screens' header that plays and shares a made video. */
    fun getMaterialLocalVideoResultFragment(materialItem: MaterialItem?, videoPath: String?): Fragment
}
