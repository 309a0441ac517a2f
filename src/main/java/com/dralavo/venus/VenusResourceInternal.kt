package com.dralavo.venus

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import tv.athena.annotation.ProguardKeepClass
import tv.athena.annotation.ServiceRegister

@ProguardKeepClass
@ServiceRegister(serviceInterface = VenusResourceInternal::class)
class VenusResourceInternal : BaseApiRepository() {

    /**
     * The client is built once per instance, against the PHP server type.
     */
    private val venusResApi: VenusModelApi = getRetrofit(ServerApiType.PHP).create(VenusModelApi::class.java)

    // Tags every model bean with the category it is listed under
    fun getVenusModelList(venusVersion: String) = venusResApi.getVenusModelList(venusVersion).map { rsp ->
        val venusDeviceRsp = rsp.data
        // A null data or a null list is skipped. These type strings match the keys
        // UpdateConfigSuccessHandler uses in venusModelListMap.
        venusDeviceRsp?.clothes?.forEach { it.type = "clothes" }
        venusDeviceRsp?.hair?.forEach { it.type = "hair" }
        venusDeviceRsp?.head?.forEach { it.type = "head" }
        venusDeviceRsp?.headV2?.forEach { it.type = "headV2" }
        venusDeviceRsp?.segment?.forEach { it.type = "segment" }
        venusDeviceRsp?.segmentVideo?.forEach { it.type = "segmentVideo" }
        venusDeviceRsp?.sky?.forEach { it.type = "sky" }
        venusDeviceRsp?.venus?.forEach { it.type = "venus" }
        venusDeviceRsp?.venusV2?.forEach { it.type = "venusV2" }
        venusDeviceRsp?.catDog?.forEach { it.type = "catDog" }
        venusDeviceRsp?.comic?.forEach { it.type = "comic" }
        venusDeviceRsp?.cartoon?.forEach { it.type = "cartoon"}
        // The same response object is returned, with its beans tagged in place.
        rsp
    }
}
