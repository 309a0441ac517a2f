package com.ai.fly.biz.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import com.ai.fly.base.BaseFragment
import loading.LoadingView

/**
 * A fragment that inflates [getRootLayoutId] and, once its view exists, runs [initView],
 * [initData] and [initListener] in that order.
 */
abstract class BizBaseFragment : BaseFragment() {
    private var loadingView: LoadingView? = null

    abstract fun getRootLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getRootLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
        initData()
        initListener()
    }

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initData() {}

    open fun initListener() {}

    /** Whether the host may go back now. */
    open fun canGoBack(): Boolean = true

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    /** Shows the host screen's loading overlay. */
    @JvmOverloads
    fun showLoadingView(message: String? = null) {
        val host = activity ?: return
        if (host is BizBaseActivity) {
            host.showLoadingView(message)
            return
        }
        val loading = loadingView ?: LoadingView(host).also { loadingView = it }
        loading.attachTo(host)
        loading.show(message)
    }

    fun hideLoadingView() {
        (activity as? BizBaseActivity)?.hideLoadingView()
        loadingView?.hide()
    }

    @JvmOverloads
    fun showPermissionDialog(message: String, onDismiss: (() -> Unit)? = null) {
        (activity as? BizBaseActivity)?.showPermissionDialog(message, onDismiss)
    }
}
