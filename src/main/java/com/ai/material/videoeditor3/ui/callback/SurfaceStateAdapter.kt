package com.ai.material.videoeditor3.ui.callback

import android.view.SurfaceHolder

import com.yy.skymedia.SkyEditPlayerView

/**
 * SurfaceView 生命周期回调的模板方法基类。
 *
 * 子类只需实现 [onSurfaceReady]，不再逐一处理三个回调。
 * [onSurfaceReady] 的 [ready] 参数：true = surfaceChanged（Surface 可用），
 * false = surfaceDestroyed（Surface 不可用）。
 */
abstract class SurfaceStateAdapter : SkyEditPlayerView.OnSurfaceHolderCallback {

    /** Surface 可用或不可用时的统一回调。 */
    abstract fun onSurfaceReady(ready: Boolean)

    /**
     * Ignored, because readiness is reported from surfaceChanged, which follows creation once the
     * size is known.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {}

    /**
     * Fires again on every size or format change, so onSurfaceReady(true) may repeat.
     */
    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        onSurfaceReady(true)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        onSurfaceReady(false)
    }
}
