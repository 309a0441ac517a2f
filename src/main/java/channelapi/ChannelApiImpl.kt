/*
 * Implements ChannelApi by passing each call unchanged to a Retrofit-generated inner service,
 * which adds the GET paths relative to the shared RetrofitClient base URL.
 */
package channelapi

import com.groud.luluchatchannel.module.bean.ChResult
import com.groud.luluchatchannel.module.bean.VideoBean
import com.groud.luluchatchannel.module.bean.VideoListRsp
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

class ChannelApiImpl : ChannelApi {

    /**
     * Built once per instance; creating it touches RetrofitClient, so the shared Retrofit, its
     * client and base URL are set up on the first construction if they were not already.
     */
    private val service: RetrofitService2 = RetrofitClient.retrofit.create(RetrofitService2::class.java)

    interface RetrofitService2 {
        @GET("agw/zcomm/referralfeed/v1/feed")
        fun getVideo(@Header("version") version: String, @Header("User-Agent") agent: String, @Query("id") id: Long, @Query("country") country: String): Call<ChResult<VideoBean>>

        @GET("agw/zcomm/referralfeed/v1/feedlist")
        fun getVideoList(@Header("version") version: String, @Header("User-Agent") agent: String, @Query("nextid") nextId: Int, @Query("topid") topid: Long, @Query("country") country: String): Call<ChResult<VideoListRsp>>
    }


    /**
     * Returns the call without executing it; the caller decides whether to enqueue or cancel it.
     */
    override fun getVideoList(version: String, agent: String, nextId: Int, topid: Long, country: String): Call<ChResult<VideoListRsp>> {
        return service.getVideoList(version, agent, nextId, topid, country)
    }

    override fun getVideo(version: String, agent: String, id: Long, country: String): Call<ChResult<VideoBean>> {
        return service.getVideo(version, agent, id, country)
    }


}
