/*
 * Runs onGuardedClick for clicks that pass a 500 ms throttle, first handing ad-gated clicks to the
 * unlock service. If tryUnlock returns false the click proceeds at once; otherwise onResume
 * replays it later with the stored view.
 */
package com.ai.material.videoeditor3.ui.callback

import android.view.View

import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.utils.ClickThrottle
import com.yy.bi.videoeditor.utils.shouldShowAd

import unlock.UnlockCallback

/**
 * 带解锁保护的点击监听器。
 *
 * 自动处理双击防护和广告解锁检查，通过模板方法 [onGuardedClick] 分发业务逻辑。
 */
abstract class GuardedClickListener : UnlockCallback(), View.OnClickListener {

    abstract val inputBean: InputBean?
    abstract fun onGuardedClick(view: View?)

    /**
     * Set only after the throttle passes, and null until the first accepted click; onResume
     * forwards it as is.
     */
    private var clickedView: View? = null

    override fun onResume() {
        onGuardedClick(clickedView)
    }

    override fun onClick(view: View) {
        if (ClickThrottle.isFastClick(500L)) return
        clickedView = view
        if (inputBean.shouldShowAd()) {
            val handled = VeServices.getInstance().getUnlockService().tryUnlock(view, this)
            if (!handled) {
                onGuardedClick(view)
            }
        } else {
            onGuardedClick(view)
        }
    }
}
