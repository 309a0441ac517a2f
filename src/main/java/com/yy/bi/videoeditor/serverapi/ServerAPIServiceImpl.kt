/*
 * Each call builds its URL with url(), which adds the endpoint path and one query parameter to the
 * app's server address, sends the request on the shared OkHttp client, and lets call() parse the
 * body into the response class with Gson. If there is no server address the call returns null
 * before anything is sent. A non-success status also gives null, and any exception is logged with
 * the request URL before null is returned. All calls share one client and one Gson instance and
 * run on the caller's thread.
 */
package com.yy.bi.videoeditor.serverapi

import apimodel.ApiResponse
import apimodel.QueryResponse
import apimodel.UploadResponse
import com.bi.basesdk.AppService
import com.dralavo.log.Logger
import com.google.gson.Gson
import com.yy.bi.videoeditor.pojo.InputBean
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The AI server over HTTP at the app's server setting: `POST ai/upload?name=` with the file's
 * bytes, `POST ai/request?aiType=` with the input config as JSON, `GET ai/query?token=`.
 * Each call blocks; a failed call answers null.
 */
class ServerAPIServiceImpl : ServerAPIService {
    private val gson = Gson()
    /**
     * A read may wait up to 60 seconds before the call throws and answers null.
     */
    private val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    override fun upload(file: File): UploadResponse? {
        val url = url("ai/upload")?.addQueryParameter("name", file.name)?.build() ?: return null
        return call(Request.Builder().url(url).post(RequestBody.create(BYTES, file)).build(), UploadResponse::class.java)
    }

    override fun requestApi(aiType: String, serverInputCfg: InputBean.ServerInputCfg): ApiResponse? {
        val url = url("ai/request")?.addQueryParameter("aiType", aiType)?.build() ?: return null
        return call(Request.Builder().url(url).post(RequestBody.create(JSON, gson.toJson(serverInputCfg))).build(), ApiResponse::class.java)
    }

    override fun query(token: String?): QueryResponse? {
        // A null token is sent as an empty parameter instead of being left out.
        val url = url("ai/query")?.addQueryParameter("token", token ?: "")?.build() ?: return null
        return call(Request.Builder().url(url).get().build(), QueryResponse::class.java)
    }

    /**
     * Null when the app has no server URL; otherwise the endpoint's segments are added after the
     * server URL's own path.
     */
    private fun url(path: String): HttpUrl.Builder? = AppService.serverUrl()?.newBuilder()?.addPathSegments(path)

    /**
     * use closes the response on every path. An empty body parses to null through Gson, and parse
     * errors are caught like network errors.
     */
    private fun <T> call(request: Request, type: Class<T>): T? = try {
        client.newCall(request).execute().use { rsp ->
            if (rsp.isSuccessful) gson.fromJson(rsp.body()?.string(), type) else null
        }
    } catch (e: Exception) {
        Logger.e(TAG, "AI server call failed: ${request.url()}", e)
        null
    }

    companion object {
        private const val TAG = "ServerAPIServiceImpl"
        private val BYTES = MediaType.parse("application/octet-stream")
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }
}
