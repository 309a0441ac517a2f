/*
 * Checks that the music list call pages a category's tracks. It starts the test backend, builds a
 * WUP Retrofit client like the app's and asks for page 0 of menu 1 with page size 3. It then
 * checks the code, the three track names in order and the more-pages flag.
 */
package com.bi.musicstorewrapper

import com.ai.fly.testing.TestBackend
import com.bi.musicstore.music.ZCOMM.MusicListReq
import com.dralavo.net.wup.converter.WupConverterFactory
import com.yy.mobile.http.HostInterceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.RetrofitEx

@RunWith(RobolectricTestRunner::class)
class MusicServerApiTest {
    @Test
    fun musicListOfACategoryComesPageByPage() {
        TestBackend.start()
        // Built as CommonServiceImpl builds the app's WUP Retrofit.
        val api = RetrofitEx.Builder()
            .client(OkHttpClient.Builder().addInterceptor(HostInterceptor()).build())
            .addConverterFactory(WupConverterFactory.create("vfui", null))
            .baseUrl("http://wup.invalid/")
            .build()
            .create(MusicServerApi::class.java)

        // iPageSize = 3 limits the answer to three names, and iHasMore is expected to stay 1
        // because the category holds more than one page.
        val rsp = api.getMusicList(MusicListReq().apply { iMenuId = 1; iPage = 0; iPageSize = 3 }).execute().body()!!
        assertEquals(0, rsp.code)
        assertEquals(listOf("Summer Breeze", "Night Drive", "Heartbeat"), rsp.response.vMusic.map { it.sName })
        assertEquals(1, rsp.response.iHasMore)
    }
}
