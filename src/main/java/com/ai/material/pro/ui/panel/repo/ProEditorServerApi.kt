/*
 * Each public call hands fetch three things: the page to report, a builder for the Retrofit call,
 * and a reader that turns the answer's data into the result and a total page count. The lists
 * fetched in one call report page 1 of 1.
 */
package com.ai.material.pro.ui.panel.repo

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.ui.panel.download.FontInfo
import retrofit2.Call

/**
 * The app's [IProEditorServerApi] over the PHP server (given to ProVideoEditorAPI.init). A request
 * that fails before the server answers gives code -1 with the error's message.
 */
class ProEditorServerApi : BaseApiRepository(), IProEditorServerApi {
    private val api: ProEditorApi by lazy { getRetrofit(ServerApiType.PHP).create(ProEditorApi::class.java) }

    override fun fetchAllEffectCategory(): FetchResult<List<EffectCategory>> =
        fetch(1, { api.getEffectCategory() }) { it to 1 }

    override fun fetchEffectListByCategory(category: String?, curPage: Int, countPerPage: Int): FetchResult<List<EffectItem>> =
        fetch(curPage, { api.getEffectList(category, curPage, countPerPage) }) { (it.list ?: emptyList()) to it.totalPage }

    override fun getFontByNamesList(fontNameStr: String): FetchResult<List<FontInfo>> =
        fetch(1, { api.getFontList(fontNameStr) }) { it to 1 }

    private fun <R, T> fetch(page: Int, call: () -> Call<ProEditorRsp<R>>, read: (R) -> Pair<T, Int>): FetchResult<T> {
        // execute blocks the calling thread. A thrown error gives code -1 with its message, and a
        // missing body, which Retrofit gives for a non-2xx status, gives code -1 with "no answer".
        val rsp = try {
            call().execute().body()
        } catch (e: Exception) {
            return FetchResult(code = -1, message = e.message, page = page, totalPageCount = 0)
        } ?: return FetchResult(code = -1, message = "no answer", page = page, totalPageCount = 0)
        val data = rsp.data?.let(read)
        // The server's code and msg pass through unchanged. With null data the count is 0 and the
        // result is null; for example, EffectPage(list null, totalPage 3) gives an empty list and
        // 3.
        return FetchResult(rsp.code, rsp.msg, true, page, data?.second ?: 0, data?.first)
    }
}
