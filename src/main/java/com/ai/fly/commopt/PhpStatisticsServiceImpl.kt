/*
 * Posts each statistics event as a form-encoded request, with the event id as one field and every
 * entry of params as an extra field. The request runs on the IO scheduler, and the reply is read
 * only for logging.
 */
package com.ai.fly.commopt

import android.annotation.SuppressLint
import com.ai.fly.base.bean.BasicRestResponse
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.dralavo.log.Logger
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import tv.athena.annotation.ServiceRegister

/** Sends each event to the PHP API's statistics route; a failed send is only logged. */
@ServiceRegister(serviceInterface = PhpStatisticsService::class)
class PhpStatisticsServiceImpl : BaseApiRepository(), PhpStatisticsService {

    interface PhpStatisticsApi {
        @FormUrlEncoded
        @POST("/index.php?r=Statistics/report")
        fun report(@Field("eventId") eventId: String, @FieldMap params: Map<String, String>): Observable<BasicRestResponse>
    }

    /**
     * Created lazily from the PHP Retrofit configuration, so the client is first built when the
     * first event is sent.
     */
    private val api: PhpStatisticsApi by lazy { getRetrofit(ServerApiType.PHP).create(PhpStatisticsApi::class.java) }

    @SuppressLint("CheckResult")
    override fun onEvent(eventId: String, params: Map<String, String>) {
        // The returned Disposable is not kept, so each report runs on its own until it ends. A
        // negative code in the reply and a transport error are both logged, and the caller sees
        // neither.
        api.report(eventId, params)
            .subscribeOn(Schedulers.io())
            .subscribe({ if (it.code < 0) Logger.error("PhpStatistics", "$eventId not stored: ${it.msg}") },
                { Logger.error("PhpStatistics", it) })
    }
}
