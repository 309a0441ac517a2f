package com.dralavo.venus

import com.dralavo.log.Logger
import model.VenusModelRsp

class UpdateConfigSuccessHandler(
        private val service: VenusResourceServiceImpl
) : (VenusModelRsp) -> Boolean {
    override fun invoke(venusModelRsp: VenusModelRsp): Boolean {
        // A negative code is a failed sync: both flags are cleared and nothing is stored.
        if (venusModelRsp.code < 0 ) {
            service.configSynced.set(false)
            service.configSyncing.set(false)
            Logger.warn("VenusResourceServiceImpl", "updateVenusModelConfig venusModelRsp.code < 0 Version: 2.0.0")
            return false
        }

        // Only non-null lists replace their entry. A missing list leaves the previous one in the
        // map.
        venusModelRsp.data?.let {
            it.clothes?.let { service.venusModelListMap["clothes"] = it }
            it.hair?.let { service.venusModelListMap["hair"] = it }
            it.head?.let { service.venusModelListMap["head"] = it }
            it.headV2?.let { service.venusModelListMap["headV2"] = it }
            it.sky?.let { service.venusModelListMap["sky"] = it }
            it.segment?.let { service.venusModelListMap["segment"] = it }
            it.venus?.let { service.venusModelListMap["venus"] = it }
            it.venusV2?.let { service.venusModelListMap["venusV2"] = it }
            it.segmentVideo?.let { service.venusModelListMap["segmentVideo"] = it }
            it.catDog?.let { service.venusModelListMap["catDog"] = it }
            it.comic?.let { service.venusModelListMap["comic"] = it }
            it.cartoon?.let { service.venusModelListMap["cartoon"] = it }

            // comic and cartoon are stored in the map but are not passed to
            // dispatchSortAndCheckModels.
            service.dispatchSortAndCheckModels(it.clothes)
            service.dispatchSortAndCheckModels(it.hair)
            service.dispatchSortAndCheckModels(it.head)
            service.dispatchSortAndCheckModels(it.headV2)
            service.dispatchSortAndCheckModels(it.sky)
            service.dispatchSortAndCheckModels(it.segment)
            service.dispatchSortAndCheckModels(it.segmentVideo)
            service.dispatchSortAndCheckModels(it.venus)
            service.dispatchSortAndCheckModels(it.venusV2)
            service.dispatchSortAndCheckModels(it.catDog)
        }

        Logger.info("VenusResourceServiceImpl", "updateVenusModelConfig.venusModelRsp:${venusModelRsp.data} Thread:${Thread.currentThread()}")

        service.dispatchRefreshLocalModels()

        // Marked synced only after storing and dispatching. A null data still counts as success.
        service.configSynced.set(true)
        service.configSyncing.set(false)
        return true
    }
}
