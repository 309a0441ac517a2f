package com.ai.fly.utils

import android.app.Activity
import com.ai.fly.pay.PayService
import com.bi.basesdk.pojo.MaterialItem
import com.dralavo.commonutil.util.AppUtils
import com.dralavo.commonutil.util.SpUtil
import tv.athena.core.axis.Axis

/**
 * A material's lock (biRequired): 1 subscription, 2 WhatsApp share, 3 comment, 4 app install.
 * The submit state is 0 for every material; the page turns it into its download and ad states.
 */
object MaterialLockUtil {
    private const val LOCK_SUB = 1
    private const val LOCK_SHARE = 2
    private const val LOCK_COMMENT = 3
    private const val LOCK_APP_INSTALL = 4
    const val COMMENT_UNLOCK_KEY = "material_comment_unlock_"

    @JvmStatic fun needSubLock(item: MaterialItem?) = item?.biRequired == LOCK_SUB

    @JvmStatic fun isSubLockUnlocked(item: MaterialItem?) = Axis.getService(PayService::class.java)?.isMember() == true

    @JvmStatic fun needCommentLock(item: MaterialItem?) = item?.biRequired == LOCK_COMMENT

    @JvmStatic fun isCommentUnlocked(item: MaterialItem?) = SpUtil.getBoolean(COMMENT_UNLOCK_KEY + item?.biId, false)

    @JvmStatic fun needAppInstallLock(item: MaterialItem?) = item?.biRequired == LOCK_APP_INSTALL && item.biRequiredExt != null

    @JvmStatic fun isAppInstalled(activity: Activity?, item: MaterialItem?): Boolean {
        val pkg = item?.biRequiredExt?.packageName
        return !pkg.isNullOrEmpty() && AppUtils.isAppInstalled(pkg, 0)
    }

    @JvmStatic fun isShareLock(item: MaterialItem?) = item?.biRequired == LOCK_SHARE

    /** A share lock whose share carries the app's apk. */
    @JvmStatic fun isMakeKitShare(item: MaterialItem?) = isShareLock(item) && (item?.biRequiredExt?.shareWidthVFlyApkFile ?: 0) > 0

    @JvmStatic fun isAllUnlocked(item: MaterialItem?): Boolean = when {
        needSubLock(item) -> isSubLockUnlocked(item)
        needCommentLock(item) -> isCommentUnlocked(item)
        needAppInstallLock(item) -> isAppInstalled(null, item)
        isShareLock(item) -> SpUtil.getBoolean("material_share_unlock3_" + item?.biId, false)
        else -> true
    }

    @JvmStatic fun getSubmitState(item: MaterialItem?) = 0

    @JvmStatic fun getUnlockedSubmitState(item: MaterialItem?) = 0

    /** Events about the subscription (pay items named "sub...") concern every locked material. */
    @JvmStatic fun isLockRelated(id: String?) = id?.startsWith("sub") == true
}
