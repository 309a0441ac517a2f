package com.ai.fly.pay.inapp

import com.ai.fly.base.service.CommonServiceImpl
import com.bi.basesdk.AppService

/** The subscription terms and privacy pages, on the web server (the server setting when it is set). */
object PayUrls {
    private fun base(): String = AppService.serverUrl()?.toString()?.trimEnd('/') ?: CommonServiceImpl.getPhpBaseUrl()

    fun termsUrl(): String = base() + "/files/pay/terms.html"

    fun privacyUrl(): String = base() + "/files/pay/privacy.html"
}
