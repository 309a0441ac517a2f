package com.ai.fly.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.ai.fly.R
import com.ai.fly.utils.FileProviderUtil
import com.dralavo.commonutil.util.AppUtils
import com.dralavo.commonutil.util.ToastUtil
import java.io.File

/** Sends a made file to another app through the system's send intent, with a FileProvider URI. */
object ShareHelper {
    const val PKG_WHATSAPP = "com.whatsapp"
    const val PKG_FACEBOOK = "com.facebook.katana"
    const val PKG_INSTAGRAM = "com.instagram.android"
    const val PKG_MESSENGER = "com.facebook.orca"

    /** TikTok's two builds (most countries, and Asia). */
    private val TIKTOK_PACKAGES = arrayOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

    /** The installed TikTok build's package, or null. */
    @JvmStatic
    fun tiktokPackage(): String? = TIKTOK_PACKAGES.firstOrNull { AppUtils.isAppInstalled(it, 0) }

    /** Whether TikTok is installed. */
    @JvmStatic
    fun isInstalled(activity: Activity?): Boolean = tiktokPackage() != null

    /**
     * Sends the file at [path] as [mimeType] to the app [packageName], or through the system's
     * chooser when it is null. [action] other than ACTION_SEND carries the file as the intent's data
     * (Facebook's story intent). Shows the share-failed toast and returns false when the file is
     * missing or no app takes it.
     */
    @JvmStatic
    @JvmOverloads
    fun shareFile(activity: Activity, path: String?, mimeType: String, packageName: String?, action: String = Intent.ACTION_SEND): Boolean {
        val file = path?.let { File(it) }
        if (file == null || !file.isFile) {
            ToastUtil.showToast(R.string.str_share_fail)
            return false
        }
        val uri = FileProviderUtil.getUri(activity, file)
        val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (action == Intent.ACTION_SEND) {
            intent.setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.setDataAndType(uri, mimeType)
        }
        return try {
            activity.startActivity(if (packageName != null) intent.setPackage(packageName) else Intent.createChooser(intent, null))
            true
        } catch (e: ActivityNotFoundException) {
            ToastUtil.showToast(R.string.str_share_fail)
            false
        }
    }
}
