/*
 * Fetches the model list for a given version from the PHP server API through a Retrofit-created
 * VenusModelApi. It stamps each bean in every category list with its category name as type, then
 * passes the same response on.
 */
package com.dralavo.venus

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import tv.athena.annotation.ProguardKeepClass
import tv.athena.annotation.ServiceRegister

@ProguardKeepClass
@ServiceRegister(serviceInterface = VenusResourceInternal::class)
class VenusResourceInternal : BaseApiRepository() {

    /**
     * Created once when the repository is constructed, from the Retrofit instance for the PHP
     * server type.
     */
    private val venusResApi: VenusModelApi = getRetrofit(ServerApiType.PHP).create(VenusModelApi::class.java)

    // Tags every model bean with the category it is listed under
    fun getVenusModelList(venusVersion: String) = venusResApi.getVenusModelList(venusVersion).map { rsp ->
        val data = rsp.data
        data?.clothes?.forEach { it.type = "clothes" }
        data?.hair?.forEach { it.type = "hair" }
        data?.head?.forEach { it.type = "head" }
        data?.headV2?.forEach { it.type = "headV2" }
        data?.segment?.forEach { it.type = "segment" }
        data?.segmentVideo?.forEach { it.type = "segmentVideo" }
        data?.sky?.forEach { it.type = "sky" }
        data?.venus?.forEach { it.type = "venus" }
        data?.venusV2?.forEach { it.type = "venusV2" }
        data?.catDog?.forEach { it.type = "catDog" }
        data?.comic?.forEach { it.type = "comic" }
        data?.cartoon?.forEach { it.type = "cartoon"}
        // The response object is returned as-is, with its beans changed in place.
        rsp
    }
}
