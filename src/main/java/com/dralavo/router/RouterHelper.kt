package com.dralavo.router

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter

/** Opens an in-app route URL (for example a deep link's action) through ARouter. */
object RouterHelper {
    @JvmStatic
    fun navigate(context: Context, url: String?) {
        if (TextUtils.isEmpty(url)) return
        ARouter.getInstance().build(Uri.parse(url)).navigation(context)
    }
}
