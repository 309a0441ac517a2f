/*
 * Runs on the main handler after a failed cartoon fetch, showing a toast of the result message and
 * code, for example "msg(3)".
 */
package com.ai.material.videoeditor3.ui.component

import com.yy.bi.videoeditor.interfaces.ImageEffectService.ImageEffectResult
import com.yy.bi.videoeditor.interfaces.VeServices

internal class ShowCartoonInfoTask(private val result: ImageEffectResult) : Runnable {
    override fun run() {
        VeServices.getInstance().toastService.showToast(result.msg + "(" + result.code + ")")
    }

}
