/*
 * Declares the server calls for all effect categories, a category's effects page by page, and
 * fonts by file name; each wraps its list with code, message and paging fields in FetchResult.
 */
package com.ai.material.pro.ui.panel.repo

import com.ai.material.pro.bean.EffectCategory
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.ui.panel.download.FontInfo

interface IProEditorServerApi {

    /**
     * 获取所有的效果分类
     */
    fun fetchAllEffectCategory(): FetchResult<List<EffectCategory>>

    /**
     * 按分类分页获取效果列表
     */
    fun fetchEffectListByCategory(category: String?, curPage: Int, countPerPage: Int): FetchResult<List<EffectItem>>

    /**
     * 根据字体文件名获取字体
     */
    fun getFontByNamesList(fontNameStr: String): FetchResult<List<FontInfo>>

}
