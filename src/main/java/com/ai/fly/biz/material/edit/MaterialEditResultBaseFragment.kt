/*
 * Base fragment for material edit result screens. Subclasses open a share dialog through
 * showShareDialog, which passes the user's chosen FBShareType straight to the given callback.
 * Before sharing to a target app, they can call one of the check methods. Each check shows a toast
 * and returns true when the target is missing, so a caller can return early on true. onBeforeShare
 * and onAfterShare are empty hooks for subclasses; nothing here calls them.
 */
package com.ai.fly.biz.material.edit

import android.content.pm.PackageManager
import com.ai.fly.R
import com.ai.fly.biz.base.BizBaseFragment
import com.ai.fly.biz.material.MaterialResultView
import com.ai.fly.biz.widget.FBShareDialog
import com.ai.fly.biz.widget.FBShareType
import com.ai.fly.share.ShareHelper
import com.dralavo.commonutil.util.AppUtils
import com.dralavo.commonutil.util.ToastUtil

/**
 * 素材编辑结果界面的基类, 提供分享弹窗以及分享目标应用是否安装的检查
 */
abstract class MaterialEditResultBaseFragment : BizBaseFragment(), MaterialResultView {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    open fun onBeforeShare() {}

    open fun onAfterShare() {}

    /**
     * A new dialog is built on each call. requireContext() throws if the fragment is not attached,
     * so this must run while it is.
     */
    fun showShareDialog(shareClick: (FBShareType) -> Unit) {
        val fbShareDialog = FBShareDialog(requireContext(), shareClick)
        fbShareDialog.show()
    }

    /**
     * 判断whatsApp是否安装,如果未安装 返回true,并且提示,如果安装,返回false
     */
    open fun checkWhatsApp(): Boolean {
        // The negated test makes true mean "not installed". The toast appears only in that case,
        // so a caller that gets false has shown nothing to the user.
        return if (!AppUtils.isAppInstalled("com.whatsapp", PackageManager.GET_CONFIGURATIONS)) {
            // 未安装Whatsapp
            ToastUtil.showToast(R.string.str_whatsapp_is_not_installed)
            true
        } else {
            false
        }
    }

    /**
     * 判断tiktok是否安装,如果未安装 返回true,并且提示,如果安装,返回false
     */
    open fun checkTikTok(): Boolean {
        // Unlike the other checks, this one asks ShareHelper using the possibly null activity
        // instead of looking up a fixed package name.
        return if (!ShareHelper.isInstalled(activity)) {
            // 未安装
            ToastUtil.showToast(R.string.str_tiktok_is_not_installed)
            true
        } else {
            false
        }
    }

    /**
     * 判断facebook是否安装,如果未安装 返回true,并且提示,如果安装,返回false
     */
    open fun checkFacebook(): Boolean {
        return if (!AppUtils.isAppInstalled("com.facebook.katana", PackageManager.GET_CONFIGURATIONS)) {
            // 未安装Facebook
            ToastUtil.showToast(R.string.str_facebook_is_not_installed)
            true
        } else {
            false
        }
    }

    /**
     * 判断instagram是否安装,如果未安装 返回true,并且提示,如果安装,返回false
     */
    open fun checkInstagram(): Boolean {
        return if (!AppUtils.isAppInstalled("com.instagram.android", PackageManager.GET_CONFIGURATIONS)) {
            // 未安装Instagram
            ToastUtil.showToast(R.string.str_instagram_is_not_installed)
            true
        } else {
            false
        }
    }

    /**
     * 判断messenger是否安装,如果未安装 返回true,并且提示,如果安装,返回false
     */
    open fun checkMessenger(): Boolean {
        return if (!AppUtils.isAppInstalled("com.facebook.orca", PackageManager.GET_CONFIGURATIONS)) {
            // 未安装Messenger
            ToastUtil.showToast(R.string.str_messenger_is_not_installed)
            true
        } else {
            false
        }
    }

    interface Callback

}
