/*
 * Null-safe InputBean flags: each is true if either its single-path or multi-path check is true,
 * and false for a null bean.
 */
package com.yy.bi.videoeditor.utils

import com.yy.bi.videoeditor.pojo.InputBean

/**
 * 输入是否需要展示广告
 */
fun InputBean?.shouldShowAd(): Boolean {
    return this?.needShowAd() == true || this?.multiPathShowAd() == true
}

/**
 * numLock信息
 */
fun InputBean?.shouldShowNumLock(): Boolean {
    return this?.haveNumLock() == true || this?.multiPathNumLock() == true
}
