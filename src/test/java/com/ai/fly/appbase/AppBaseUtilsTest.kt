package com.ai.fly.appbase

import com.ai.material.pro.post.bean.ProMaterialUploadPendingData
import com.ai.fly.utils.DeviceUtils
import com.ai.fly.utils.MediaUtils
import json.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppBaseUtilsTest {

    @Test
    fun badJsonAndMissingVideoGiveNull() {
        assertNull(JsonUtils.fromJson("{not json", Map::class.java))
        assertNull(MediaUtils.getVideoMediaInfo("/no/such/video.mp4"))
    }

    @Test
    fun guidStaysTheSame() {
        val guid = DeviceUtils.getGuid()
        assertEquals(32, guid.length)
        assertEquals(guid, DeviceUtils.getGuid())
    }

    @Test
    fun uploadedMaterialUrlMeansReadyToPost() {
        val data = ProMaterialUploadPendingData(bgVideoUrl = "http://127.0.0.1/bg.mp4", proMaterialUrl = "http://127.0.0.1/m.zip")
        assertEquals(ProMaterialUploadPendingData.Status.READY_PRO_MATERIAL_URL, data.status())
        assertEquals(ProMaterialUploadPendingData.Status.READY_URL_VIDEO, data.copy(proMaterialUrl = null).status())
    }
}
