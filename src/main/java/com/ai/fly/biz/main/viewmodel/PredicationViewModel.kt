package com.ai.fly.biz.main.viewmodel

import androidx.lifecycle.ViewModel
import com.ai.fly.pay.PayService
import tv.athena.core.axis.Axis

/** Loads ahead what later screens need at once: the subscription goods shown by the pay pages. */
class PredicationViewModel : ViewModel() {
    fun load() {
        Axis.getService(PayService::class.java)?.preLoadSubGoodsInfo()
    }
}
