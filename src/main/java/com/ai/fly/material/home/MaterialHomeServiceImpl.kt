/*
 * Backs the material home tab. It gives the tab's fragment and three PHP-server calls made through
 * a Retrofit API that is built on first use. The banner and list calls go through result, so a
 * negative response code or a failed request reaches subscribers as a DataResult value, not as an
 * error signal. The top-4 call bypasses result.
 */
package com.ai.fly.material.home

import androidx.fragment.app.Fragment
import com.ai.fly.base.bean.RestResponse
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.material.home.bean.GetBannerCateRsp
import com.ai.fly.material.home.bean.GetMaterialListRsp
import com.bi.basesdk.pojo.MaterialItem
import com.dralavo.arch.repository.DataFrom
import io.reactivex.Observable
import repository.DataResult
import retrofit2.http.GET
import retrofit2.http.Query
import tv.athena.annotation.ServiceRegister
import java.io.IOException

@ServiceRegister(serviceInterface = MaterialHomeService::class)
class MaterialHomeServiceImpl : BaseApiRepository(), MaterialHomeService {

    interface MaterialHomeApi {
        @GET("/index.php?r=umake/getTop4Materials")
        fun getTop4Materials(@Query("media_source") mediaSource: String): Observable<RestResponse<List<MaterialItem>>>

        @GET("/index.php?r=umake/getBannerCate")
        fun getBannerCategory(@Query("with_category") withCategory: Int): Observable<GetBannerCateRsp>

        @GET("/index.php?r=umake/getMaterialList")
        fun getMaterialList(
            @Query("page") page: Int, @Query("num") num: Int,
            @Query("cate_id") cateId: String?, @Query("type") type: String?
        ): Observable<GetMaterialListRsp>
    }

    /**
     * Built lazily, so Retrofit for the PHP server is created only when the first server call is
     * made.
     */
    private val api: MaterialHomeApi by lazy { getRetrofit(ServerApiType.PHP).create(MaterialHomeApi::class.java) }

    /**
     * Each read creates a new fragment; none is cached.
     */
    override val materialHomeFragment: Fragment
        get() = MaterialHomeFragment()

    /**
     * Not wrapped by result: a negative code stays inside the response, and a failed call reaches
     * the subscriber as an error.
     */
    fun getTop4Materials(mediaSource: String): Observable<RestResponse<List<MaterialItem>>> = api.getTop4Materials(mediaSource)

    /**
     * The server takes the flag as a number: true sends with_category=1 and false sends 0.
     */
    fun getBannerCategory(withCategory: Boolean): Observable<DataResult<GetBannerCateRsp>> =
        result(api.getBannerCategory(if (withCategory) 1 else 0))

    /** Page [page] (from 1) of [num] materials, of category [cateId] when given. */
    fun getMaterialList(page: Int, num: Int, cateId: String?, type: String?): Observable<DataResult<GetMaterialListRsp>> =
        result(api.getMaterialList(page, num, cateId, type))

    /** A server answer with a negative code and a failed call both come as the error of a result from the net. */
    private fun <T : RestResponse<*>> result(call: Observable<T>): Observable<DataResult<T>> =
        call.map { DataResult(it, if (it.code < 0) IOException(it.msg) else null, DataFrom.NET) }
            .onErrorReturn { DataResult(null, it, DataFrom.NET) }
}
