package com.ai.fly.base.service

import com.ai.fly.testing.TestBackend
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.core.axis.Axis
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUploadServiceTest {
    init {
        TestBackend.start()
    }

    private val service = Axis.getService(FileUploadService::class.java)!!

    @Test
    fun uploadedFileIsServedAtItsUrl() {
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        val result = service.uploadFile(file.path).blockingLast()
        assertTrue(result.isSuccess)
        // fetched on CommonService's client outside Retrofit
        val client = Axis.getService(CommonService::class.java)!!.commonOkHttpClient
        val bytes = client.newCall(Request.Builder().url(result.url!!).build()).execute().use { it.body()!!.bytes() }
        assertArrayEquals(file.readBytes(), bytes)
    }

    @Test
    fun emptyFileIsRefused() {
        val result = service.uploadFile(File.createTempFile("empty", ".jpg").path).blockingLast()
        assertFalse(result.isSuccess)
        assertEquals("empty file", result.errorMessage)
    }
}
