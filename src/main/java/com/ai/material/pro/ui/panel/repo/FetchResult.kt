/*
 * Holds one fetch response: a business error code, optional error message, network-or-local flag,
 * page position and payload.
 */
package com.ai.material.pro.ui.panel.repo

import java.io.Serializable

data class FetchResult<T>(
    val code : Int = 0, //业务错误码
    val message : String? = null,  //如果错误  错误消息
    val isFromNet: Boolean = true,  //是否来自网络  如果是本地数据  则为false
    var page : Int,   //第几页
    var totalPageCount : Int , //总共多少页
    var data : T? = null //从server端返回的 业务数据
) : Serializable {

   /**
    * Copies every field one by one; data keeps the same reference rather than a copy of it.
    */
   constructor(target:FetchResult<T>):this(
       code = target.code,
       message = target.message,
       isFromNet = target.isFromNet,
       page = target.page,
       totalPageCount = target.totalPageCount,
       data = target.data
   )
}
