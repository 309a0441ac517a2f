/*
 * Builds, on first access, the one Retrofit instance the channel api uses. It has an OkHttp client
 * with 15-second connect, read and write timeouts and HostInterceptor, a Gson converter, and a
 * base URL picked by the debug option.
 */
package channelapi

import channelservice.ChannelServices
import com.yy.mobile.http.HostInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    val retrofit: Retrofit = run {
        val builder = Retrofit.Builder()
        val timeout: Long = 15
        val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(HostInterceptor()) // the placeholder hosts below go to the server setting
                .build()

        // With no channel option available this counts as release, and the release base URL is
        // used.
        val isDebug = ChannelServices.getChannelOption()?.isDebug() ?: false
        if (isDebug) {
            builder.baseUrl("https://debug.example/")
        } else {
            builder.baseUrl("https://release.example/")
        }

        builder.client(client)
        builder.addConverterFactory(GsonConverterFactory.create())

        builder.build()
    }
}
