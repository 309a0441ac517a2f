package com.dralavo.templatemaker.bgcategory

import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rsp.BgVideoPostRsp

/** The PHP server's routes for user-made templates. */
interface BgCategoryApi {
    /** url, cover, md5 and the video's size, duration, width, height. */
    @FormUrlEncoded
    @POST("/index.php?r=bgcategory/postBgVideo")
    fun postBgVideo(@FieldMap fields: Map<String, String>): Observable<BgVideoPostRsp>

    /** The effect result video (url, cover, md5, media facts) made on background video bg_vid with config. */
    @FormUrlEncoded
    @POST("/index.php?r=bgcategory/postUserMakeEffect")
    fun postUserMakeEffect(@FieldMap fields: Map<String, String>): Observable<BgVideoPostRsp>
}
