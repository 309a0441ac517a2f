package com.ai.fly.biz.material.view

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.ai.fly.R
import com.bi.basesdk.pojo.MaterialItem
import java.io.File

/** Asks the user to share the app on WhatsApp to unlock the material; the share button hands on the invite text. */
class MaterialShareDialog(activity: Activity, private val item: MaterialItem) : Dialog(activity) {

    fun interface OnShareClickListener {
        fun onShareClick(item: MaterialItem, inviteCode: String, shareImage: File?)
    }

    private var listener: OnShareClickListener? = null

    init {
        setContentView(R.layout.material_share_dialog)
        findViewById<View>(R.id.share_btn).setOnClickListener {
            listener?.onShareClick(item, context.getString(R.string.material_share_invite, item.biName), null)
        }
    }

    fun setOnShareClickListener(listener: OnShareClickListener?) {
        this.listener = listener
    }
}
