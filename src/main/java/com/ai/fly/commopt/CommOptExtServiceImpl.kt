/*
 * Shows the material unlock dialogs with platform AlertDialogs. The app-install dialog takes its
 * title, target link and icon from the lock info, and opens the link before passing the positive
 * tap on to the caller. The comment dialog stores the unlock in shared preferences under the key
 * prefix plus the material id, then opens this app's store page. Both routes open links through
 * openUrl, which logs instead of throwing when no app can handle the link.
 */
package com.ai.fly.commopt

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import com.ai.fly.R
import com.ai.fly.utils.MaterialLockUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dralavo.commonutil.util.SpUtil
import com.dralavo.log.Logger
import tv.athena.annotation.ServiceRegister
import v.AppInstallLockInfo

@ServiceRegister(serviceInterface = CommOptExtService::class)
class CommOptExtServiceImpl : CommOptExtService {

    /** The dialogs are built when shown; nothing is prepared at start. */
    override fun init(activity: Activity) {
    }

    /**
     * With no title in the lock info, the app name is formatted into the default title string.
     * With no url, the store page of the lock's package is opened instead.
     */
    override fun showAppInstallLockDialog(activity: Activity, lockInfo: AppInstallLockInfo, listener: DialogInterface.OnClickListener) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (lockInfo.title.isNullOrEmpty()) activity.getString(R.string.app_install_lock_title, lockInfo.app) else lockInfo.title)
            .setMessage(lockInfo.desc)
            .setPositiveButton(R.string.app_install_lock_install) { d, which ->
                openUrl(activity, if (lockInfo.url.isNullOrEmpty()) storeUrl(lockInfo.packageName) else lockInfo.url)
                // The caller's listener hears the positive tap only after the link has been
                // started. The same listener also handles the negative button, so it must tell the
                // two apart by which.
                listener.onClick(d, which)
            }
            .setNegativeButton(R.string.cancel, listener)
            .show()
        // The icon loads asynchronously and is set on the already showing dialog once it is ready.
        // With no icon url the dialog has no icon.
        if (!lockInfo.icon.isNullOrEmpty()) {
            Glide.with(activity).load(lockInfo.icon).into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = dialog.setIcon(resource)
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /** Rating the app unlocks the material: the unlock is stored as the tap opens the store page. */
    override fun showCommentLockDialog(activity: Activity, materialId: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.comment_lock_title)
            .setMessage(R.string.comment_lock_desc)
            .setPositiveButton(R.string.comment_lock_rate) { _, _ ->
                SpUtil.putBoolean(MaterialLockUtil.COMMENT_UNLOCK_KEY + materialId, true)
                // The unlock flag is written before the store opens, so it stays set even when no
                // app can open the link.
                openUrl(activity, storeUrl(activity.packageName))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun storeUrl(packageName: String?) = "market://details?id=$packageName"

    private fun openUrl(activity: Activity, url: String?) {
        try {
            // ACTION_VIEW picks an app by the link's scheme. If no app matches, the exception is
            // caught and logged, so the dialog flow goes on.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.error("CommOptExtService", "no app opens $url")
        }
    }
}
