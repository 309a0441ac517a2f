/*
 * Applies a fetched model config response to VenusResourceServiceImpl. A negative code clears both
 * sync flags and returns false without touching the model map. Otherwise each non-null category
 * list replaces its entry in venusModelListMap, and every category list is passed to
 * sortAndCheckModels. The current model is then refreshed, and the flags are set to synced and not
 * syncing before the handler returns true.
 */
package com.dralavo.venus

import com.dralavo.log.Logger
import model.VenusModelRsp

class UpdateConfigSuccessHandler(
        private val service: VenusResourceServiceImpl
) : (VenusModelRsp) -> Boolean {
    override fun invoke(venusModelRsp: VenusModelRsp): Boolean {
        if (venusModelRsp.code < 0 ) {
            service.configSynced.set(false)
            service.configSyncing.set(false)
            Logger.warn("VenusResourceServiceImpl", "updateVenusModelConfig venusModelRsp.code < 0 Version: 2.0.0")
            return false
        }

        // A null data block skips every map update, but the current model is still refreshed and
        // the sync still counts as done.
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

            // Lists are passed even when null, so sortAndCheckModels receives null for any missing
            // category.
            service.sortAndCheckModels(it.clothes)
            service.sortAndCheckModels(it.hair)
            service.sortAndCheckModels(it.head)
            service.sortAndCheckModels(it.headV2)
            service.sortAndCheckModels(it.sky)
            service.sortAndCheckModels(it.segment)
            service.sortAndCheckModels(it.segmentVideo)
            service.sortAndCheckModels(it.venus)
            service.sortAndCheckModels(it.venusV2)
            service.sortAndCheckModels(it.catDog)
            service.sortAndCheckModels(it.comic)
            service.sortAndCheckModels(it.cartoon)
        }

        Logger.info("VenusResourceServiceImpl", "updateVenusModelConfig.venusModelRsp:${venusModelRsp.data} Thread:${Thread.currentThread()}")

        // Runs only after the map is filled, so it sees the new lists.
        service.updateCurVenusModel()

        service.configSynced.set(true)
        service.configSyncing.set(false)
        return true
    }
}
