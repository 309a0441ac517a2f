/*
 * Service implementation that sets up SkyApi logging and passes Venus model file paths into
 * SkyApi. Constructing it builds venusResourceListener, whose init block applies models already
 * loaded for the five listed types. init then registers that listener, so later successful loads
 * arrive through onSingleVenusSuccess. Both paths go through setSdk, which picks the SkyApi setter
 * by model type.
 */
package com.ai.material.pro

import android.content.Context

import com.ai.material.IVideoEditor3Service
import com.ai.material.pro.ui.home.ProMaterialHomeActivity
import com.dralavo.venus.VenusListener
import com.dralavo.venus.VenusResourceService
import com.yy.skymedia.SkyApi
import com.yy.skymedia.SkyLog

import com.dralavo.log.Logger

import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.Axis

@ServiceRegister(serviceInterface = IVideoEditor3Service::class)
class VideoEditor3Impl : IVideoEditor3Service {
    companion object {
        private const val TAG = "com.ai.material.pro.VideoEditor3Impl"
    }

    /**
     * Its init block runs while VideoEditor3Impl is being constructed, before init registers the
     * listener, so models that finished loading earlier still reach SkyApi.
     */
    val venusResourceListener = object : VenusListener {

        // Must stay declared above the init block, because initializers and init blocks run in
        // source order and the block reads this array.
        private val NEED_VENUS_TYPE = arrayOf("venus", "sky", "segment", "clothes", "hair")

        init {
            Axis.getService(VenusResourceService::class.java)
                ?.getVenusModelHadLoadList(*NEED_VENUS_TYPE)?.forEach {
                    // Types with null or empty paths are only logged here; they are applied later
                    // if onSingleVenusSuccess delivers paths for them.
                    if (it.value.isNullOrEmpty()) {
                        Logger.d(TAG, "type = ${it.key} is not ready")
                    } else {
                        this@VideoEditor3Impl.setSdk(it.key, it.value)
                    }
                }
        }


        override fun validModelTypeList(): Array<String>? {
            return NEED_VENUS_TYPE
        }

        override fun onSingleVenusLoading(modelType: String, progress: Float) {

        }

        override fun onSingleVenusFail(modelType: String, throwable: Throwable?) {
            Logger.d(TAG, "type = $modelType throw exception : ${throwable?.localizedMessage}")
        }

        override fun onSingleVenusSuccess(modelType: String, filePaths: Array<String>?) {
            if (filePaths.isNullOrEmpty()) {
                Logger.d(TAG, "type = $modelType is not ready")
                return
            }

            this@VideoEditor3Impl.setSdk(modelType, filePaths)
        }
    }

    private fun setSdk(modelType: String, filePaths: Array<String>) {
        Logger.i(TAG, "SkyApi set $modelType : ${filePaths.joinToString()}")
        // "venus" maps to the face model setter; any type other than the five handled here is
        // ignored.
        when (modelType) {
            "venus" -> {
                SkyApi.setVenusFaceModelPaths(filePaths)
            }
            "sky" -> {
                SkyApi.setVenusSkyModelPaths(filePaths)
            }
            "hair" -> {
                SkyApi.setVenusHairModelPaths(filePaths)
            }
            "segment" -> {
                SkyApi.setVenusSegmentModelPaths(filePaths)
            }
            "clothes" -> {
                SkyApi.setVenusClothesModelPaths(filePaths)
            }

            else -> {

            }
        }
    }

    override fun init() {
        SkyLog.setLevel(4)
        SkyLog.setOnLogCallback(SkyLogImpl())

        // The elvis branch logs when the chain yields null, as it does when Axis returns no
        // VenusResourceService.
        Axis.getService(VenusResourceService::class.java)
            ?.register(venusResourceListener)
            ?:
            Logger.d(TAG, "videoeditor3 need venus!")
    }

    override fun startProHomeActivity(context: Context) {
        ProMaterialHomeActivity.launch(context)
    }
}
