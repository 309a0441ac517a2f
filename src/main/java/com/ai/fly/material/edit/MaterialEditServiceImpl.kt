/*
 * Implements the material service as a pass-through: each network method forwards its arguments
 * unchanged to a matching GET route of the PHP API. It returns the Retrofit Observable with no
 * scheduler added, so nothing is requested until the caller subscribes, and the caller chooses the
 * threads. The result-screen fragment is the one member that does not touch the network.
 */
package com.ai.fly.material.edit

import com.ai.fly.base.bean.BasicRestResponse
import com.ai.fly.base.bean.RestResponse
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.biz.material.edit.MaterialLocalVideoResultFragment
import com.bi.basesdk.pojo.MaterialItem
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

class MaterialEditServiceImpl : BaseApiRepository(), MaterialEditService {

    /**
     * Each route is chosen by the r query already in its path, and the method's arguments are
     * added as further query parameters. For example, getMaterialById("42") requests
     * r=umake/getMaterialById&bi_id=42.
     */
    interface MaterialEditApi {
        @GET("/index.php?r=umake/getMaterialById")
        fun getMaterialById(@Query("bi_id") biId: String): Observable<RestResponse<List<MaterialItem>>>

        @GET("/index.php?r=umake/getAiExtConf")
        fun getAiExtConf(): Observable<RestResponse<Any>>

        @GET("/index.php?r=umake/reportShareMaterial")
        fun reportShareMaterial(@Query("bi_id") biId: String, @Query("channel") channel: String): Observable<BasicRestResponse>

        @GET("/index.php?r=umake/reportMakeMaterial")
        fun reportMakeMaterial(@Query("bi_id") biId: String, @Query("result") result: Int): Observable<BasicRestResponse>

        @GET("/index.php?r=umake/reportMakeDetail")
        fun reportMakeDetail(@Query("bi_id") biId: String, @Query("spend_time") spendTime: Int, @Query("flag") flag: Int): Observable<BasicRestResponse>

        /**
         * extra may be null, and Retrofit leaves a null query parameter out of the url.
         */
        @GET("/index.php?r=umake/reportSourceDownload")
        fun reportSourceDownload(
            @Query("bi_id") biId: String, @Query("status") status: Int, @Query("spend_secs") spendSecs: Int,
            @Query("spend_ms") spendMs: Long, @Query("url") url: String, @Query("extra") extra: String?
        ): Observable<BasicRestResponse>
    }

    /**
     * Built lazily, so the Retrofit client is first made when one of the methods below is called.
     */
    private val api: MaterialEditApi by lazy { getRetrofit(ServerApiType.PHP).create(MaterialEditApi::class.java) }

    override fun getMaterialById(biId: String) = api.getMaterialById(biId)

    override fun getAiExtConf() = api.getAiExtConf()

    override fun reportShareMaterialLog(biId: String, channel: String) = api.reportShareMaterial(biId, channel)

    override fun reportMakeMaterialLog(biId: String, result: Int) = api.reportMakeMaterial(biId, result)

    override fun reportMaterialMakeDetail(biId: String, spendTime: Int, flag: Int) = api.reportMakeDetail(biId, spendTime, flag)

    override fun reportSourceDownload(biId: String, status: Int, spendSecs: Int, spendMs: Long, url: String, extra: String?) =
        api.reportSourceDownload(biId, status, spendSecs, spendMs, url, extra)

    /**
     * Delegates to the fragment's factory and passes a null item or path through as given.
     */
    override fun getMaterialLocalVideoResultFragment(materialItem: MaterialItem?, videoPath: String?) =
        MaterialLocalVideoResultFragment.newInstance(materialItem, videoPath)
}
