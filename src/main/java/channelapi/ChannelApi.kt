/*
 * Declares the two channel feed requests, a paged list and a single item. Each sends version and
 * User-Agent headers plus a country query, and ChannelApiImpl supplies the Retrofit paths.
 */
package channelapi

import com.groud.luluchatchannel.module.bean.ChResult
import com.groud.luluchatchannel.module.bean.VideoBean
import com.groud.luluchatchannel.module.bean.VideoListRsp
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Query

interface ChannelApi {
    fun getVideoList(@Header("version") version: String, @Header("User-Agent") agent: String, @Query("nextid") nextId: Int, @Query("topid") topid: Long, @Query("country") country: String): Call<ChResult<VideoListRsp>>
    fun getVideo(@Header("version") version: String, @Header("User-Agent") agent: String, @Query("id") id: Long, @Query("country") country: String): Call<ChResult<VideoBean>>
}
