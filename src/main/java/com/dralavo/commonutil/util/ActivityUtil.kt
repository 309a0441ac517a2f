package com.dralavo.commonutil.util

import android.app.Activity

object ActivityUtil {
    /** When [activity] is the last one of its task, opens the app's launcher screen so leaving it returns to the app. */
    @JvmStatic
    fun beforeFinish(activity: Activity) {
        if (!activity.isTaskRoot) return
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        if (intent.component?.className == activity.javaClass.name) return
        activity.startActivity(intent)
    }
}
