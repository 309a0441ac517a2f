package com.ai.fly.commopt

import android.app.Activity
import android.content.DialogInterface
import v.AppInstallLockInfo

/** The app's extra operations: unlock dialogs for materials and their start-up work. */
interface CommOptExtService {
    fun init(activity: Activity)

    /** Asks the user to install another app to unlock a material; [listener] gets the button tapped. */
    fun showAppInstallLockDialog(activity: Activity, lockInfo: AppInstallLockInfo, listener: DialogInterface.OnClickListener)

    /** Asks the user to rate or comment to unlock the material [materialId]. */
    fun showCommentLockDialog(activity: Activity, materialId: String)
}
