/*
 * Retrofit interface for posting a material. The fields go form-encoded in the POST body, and the
 * reply is parsed into PostRsp, whose code, message and new id ProEditPostServiceImpl reads.
 */
package com.ai.material.pro.post

import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The PHP server's route that records a posted pro material. */
interface ProEditPostApi {
    @FormUrlEncoded
    @POST("/index.php?r=proeditor/postProMaterial")
    fun postProMaterial(@FieldMap fields: Map<String, String>): Observable<PostRsp>

    class PostRsp {
        var code: Int = 0
        var msg: String? = null
        var data: Data? = null

        class Data {
            var id: Long = 0
        }
    }
}
