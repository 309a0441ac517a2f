/*
 * Checks how ProMaterialUploadPendingData.status() reads its URLs: with both the background video
 * and material URLs set it reports READY_PRO_MATERIAL_URL, and without the material URL it gives
 * READY_URL_VIDEO.
 */
package com.ai.fly.appbase

import com.ai.material.pro.post.bean.ProMaterialUploadPendingData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppBaseUtilsTest {

    @Test
    fun uploadedMaterialUrlMeansReadyToPost() {
        val data = ProMaterialUploadPendingData(bgVideoUrl = "http://127.0.0.1/bg.mp4", proMaterialUrl = "http://127.0.0.1/m.zip")
        assertEquals(ProMaterialUploadPendingData.Status.READY_PRO_MATERIAL_URL, data.status())
        assertEquals(ProMaterialUploadPendingData.Status.READY_URL_VIDEO, data.copy(proMaterialUrl = null).status())
    }
}
