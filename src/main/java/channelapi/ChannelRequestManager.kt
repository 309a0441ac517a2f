/*
 * Runs the channel feed requests asynchronously and maps each Retrofit outcome to at most one
 * ChannelCallback call. Each request checks the api, then tracks its call in pendingCalls until
 * Retrofit calls back. Responses go through handleResponse and transport errors through
 * handleFailure. cancelAll cancels the calls still tracked, and their "Canceled" failures are
 * dropped.
 */
package channelapi

import com.groud.luluchatchannel.module.bean.ChResult
import com.groud.luluchatchannel.module.bean.VideoBean
import com.groud.luluchatchannel.module.bean.VideoListRsp
import com.groud.luluchatchannel.module.exception.ChException
import channelservice.ChannelServices
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelRequestManager {
    /**
     * Null when ChannelServices gives no api; every request then fails at once with code 9008 and
     * nothing is enqueued.
     */
    private val api: ChannelApi?
    private val pendingCalls: MutableList<Call<*>> = ArrayList()
    fun getVideoList(version: String, agent: String, nextId: Int, userId: Long, country: String, callback: ChannelCallback<ChResult<VideoListRsp>>) {
        val apiService = api
        if (apiService == null) {
            callback.onFailure(ChException(9008, "ChannelApiService is null"))
            return
        }
        val call = apiService.getVideoList(version, agent, nextId, userId, country)
        pendingCalls.add(call)
        call.enqueue(object : Callback<ChResult<VideoListRsp>> {
            override fun onResponse(requestCall: Call<ChResult<VideoListRsp>>?, response: Response<ChResult<VideoListRsp>>?) {
                // Removed in both outcomes, so the list holds only calls still in flight.
                pendingCalls.remove(call)
                handleResponse(callback, response)
            }

            override fun onFailure(requestCall: Call<ChResult<VideoListRsp>>?, throwable: Throwable?) {
                pendingCalls.remove(call)
                handleFailure(throwable, callback)
            }
        })
    }

    fun getVideo(version: String, agent: String, id: Long, country: String, callback: ChannelCallback<ChResult<VideoBean>>) {
        val apiService = api
        if (apiService == null) {
            callback.onFailure(ChException(9008, "ChannelApiService is null"))
            return
        }
        val call = apiService.getVideo(version, agent, id, country)
        pendingCalls.add(call)
        call.enqueue(object : Callback<ChResult<VideoBean>> {
            override fun onResponse(requestCall: Call<ChResult<VideoBean>>?, response: Response<ChResult<VideoBean>>?) {
                pendingCalls.remove(call)
                handleResponse(callback, response)
            }

            override fun onFailure(requestCall: Call<ChResult<VideoBean>>?, throwable: Throwable?) {
                pendingCalls.remove(call)
                handleFailure(throwable, callback)
            }
        })
    }

    init {
        api = ChannelServices.getChannelApi()
    }

    private fun <T> handleFailure(e: Throwable?, callback: ChannelCallback<ChResult<T>>) {
        // OkHttp fails a cancelled call, such as one cancelled by cancelAll, with message
        // "Canceled"; the callback is skipped entirely.
        if ("Canceled" == e?.message) {
            return
        }
        // A null throwable also ends with no callback; otherwise the message, or "Unknown Error",
        // is reported with code 44004.
        if (e != null) {
            callback.onFailure(ChException(44004, (if (e.message == null) "Unknown Error" else e.message)!!))
        }
    }

    /**
     * Checks in order: no response gives 44001, a non-2xx status passes its HTTP code (e.g. 404),
     * and a missing body gives 44003. A body code of 0 or more is success, while a negative one
     * such as -1 fails with that code and the body msg or "Server Error!".
     */
    private fun <E, T: ChResult<E>> handleResponse(callback: ChannelCallback<T>, response: Response<T>?) {
        if (response == null) {
            callback.onFailure(ChException(44001, "response is null"))
        } else if (!response.isSuccessful) {
            callback.onFailure(ChException(response.code(), "response is not successful"))
        } else if (response.body() == null) {
            callback.onFailure(ChException(44003, "body is null"))
        } else if (response.body()!!.code >= 0) {
            callback.onResponse(response.body() as T)
        } else {
            callback.onFailure(ChException(response.body()!!.code,
                    response.body()!!.msg ?: "Server Error!"))
        }
    }

    /**
     * Calls stay in the list after cancel; each is removed only when its own Retrofit callback
     * runs.
     */
    fun cancelAll() {
        for (call in pendingCalls) {
            if (!call.isCanceled) {
                call.cancel()
            }
        }
    }
}
