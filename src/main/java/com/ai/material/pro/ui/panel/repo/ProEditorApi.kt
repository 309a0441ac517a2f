/*
 * Declares the Retrofit calls for effect categories, for one page of a category's effects and for
 * fonts by name. Every answer arrives wrapped in ProEditorRsp, whose code and msg travel alongside
 * the data.
 */
package com.ai.material.pro.ui.panel.repo

import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.ui.panel.download.FontInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The PHP server's pro-editor routes. */
interface ProEditorApi {
    @GET("/index.php?r=proeditor/getEffectCategory")
    fun getEffectCategory(): Call<ProEditorRsp<List<EffectCategory>>>

    @GET("/index.php?r=proeditor/getEffectList")
    fun getEffectList(
        @Query("type") type: String?,
        @Query("page") page: Int,
        @Query("num") num: Int
    ): Call<ProEditorRsp<ProEditorRsp.EffectPage>>

    /** [names] joined by "|". */
    @GET("/index.php?r=proeditor/getFontList")
    fun getFontList(@Query("names") names: String): Call<ProEditorRsp<List<FontInfo>>>
}

class ProEditorRsp<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null

    /**
     * One page of effects. Its totalPage is what ProEditorServerApi reports as the page count.
     */
    class EffectPage {
        var list: List<EffectItem>? = null
        var page: Int = 0
        var totalPage: Int = 0
    }
}
