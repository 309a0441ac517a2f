/*
 * Subclasses supply only the file path and MIME type. Each channel override here checks its app
 * first and returns true at once for a gray share. Otherwise it sends the file through share to
 * ShareHelper.shareFile with that channel's package and returns false.
 */
package com.ai.fly.biz.material.edit

import android.content.Intent
import com.ai.fly.biz.widget.FBShareType
import com.ai.fly.share.ShareHelper

/**
 * A result header that shares one made file: each channel sends it to the channel's app when
 * installed (else the base's "not installed" toast, a gray share), "Other" through the chooser.
 */
abstract class MaterialFileResultFragment : MaterialEditResultBaseFragment() {
    abstract val filePath: String?

    abstract val mimeType: String

    /**
     * Does nothing when the fragment has no activity. shareToOther passes a null packageName, and
     * action stays ACTION_SEND except for the Facebook story.
     */
    fun share(path: String?, packageName: String?, action: String = Intent.ACTION_SEND) {
        val host = activity ?: return
        ShareHelper.shareFile(host, path, mimeType, packageName, action)
    }

    override fun shareToFacebook(): Boolean {
        if (checkFacebook()) return true
        // The feed-or-story choice arrives later in the callback, so false is returned before the
        // user picks; only STORY uses the stories action.
        showShareDialog { type ->
            if (type == FBShareType.STORY) share(filePath, ShareHelper.PKG_FACEBOOK, "com.facebook.stories.ADD_TO_STORY")
            else share(filePath, ShareHelper.PKG_FACEBOOK)
        }
        return false
    }

    override fun shareToInstagram(): Boolean {
        if (checkInstagram()) return true
        share(filePath, ShareHelper.PKG_INSTAGRAM)
        return false
    }

    override fun shareToMessenger(): Boolean {
        if (checkMessenger()) return true
        share(filePath, ShareHelper.PKG_MESSENGER)
        return false
    }

    override fun shareToTiktok(): Boolean {
        if (checkTikTok()) return true
        share(filePath, ShareHelper.tiktokPackage())
        return false
    }

    override fun shareToWhatsApp(): Boolean {
        if (checkWhatsApp()) return true
        share(filePath, ShareHelper.PKG_WHATSAPP)
        return false
    }

    override fun shareToOther() {
        share(filePath, null)
    }
}
