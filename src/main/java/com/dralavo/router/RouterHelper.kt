package com.dralavo.router

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Opens an in-app route URL through ARouter: a route ("/material/edit?bi_id=…") or an action link
 * ("scheme://host?action=/material/edit&bi_id=…", the slash may be left out), whose other parameters
 * go with the route. A URL that names no route opens nothing.
 */
object RouterHelper {
    @JvmStatic
    fun navigate(context: Context, url: String?) {
        if (TextUtils.isEmpty(url)) return
        val uri = Uri.parse(url)
        val action = uri.getQueryParameter("action")
        val path = if (action == null) uri.path else if (action.startsWith("/")) action else "/$action"
        if (path == null || !path.startsWith("/")) return
        val route = Uri.parse(path).buildUpon()
        uri.queryParameterNames.filter { it != "action" }.forEach { route.appendQueryParameter(it, uri.getQueryParameter(it)) }
        ARouter.getInstance().build(route.build()).navigation(context)
    }
}
