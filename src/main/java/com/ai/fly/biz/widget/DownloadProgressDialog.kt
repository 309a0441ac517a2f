package com.ai.fly.biz.widget

import adprovider.AdServiceProvider
import android.app.Activity
import android.view.ViewGroup
import com.ai.fly.R
import com.ai.fly.base.widget.CommonProgressDialog

/** The material download's progress, with the ad of [adId] under it when the ad network has one. */
class DownloadProgressDialog(activity: Activity, adId: String?) : CommonProgressDialog(activity) {
    init {
        setMessage(R.string.str_app_download_material)
        val ad = AdServiceProvider.instance.getAdService()?.createBannerAdLoader()
        ad?.createAdView(activity, adId)?.let {
            (findViewById<ViewGroup>(R.id.progress_bar).parent as ViewGroup).addView(it)
            ad.loadAd()
        }
    }
}
