/*
 * Tests MaterialEditViewModel loading a material by id from TestBackend. Each test calls
 * loadMaterial, idles the main looper so the posted results arrive, then reads the item and the
 * state event LiveData. Status 0 goes with a loaded item, and status 2 goes with an error message
 * and no item.
 */
package com.ai.fly.biz.material.edit

import com.ai.fly.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaterialEditViewModelTest {
    private lateinit var viewModel: MaterialEditViewModel

    @Before
    fun setUp() {
        TestBackend.start()
        // The backend is started and set to run IO inline before the view model is built, so its
        // first load already reaches it.
        TestBackend.runIoInline()
        viewModel = MaterialEditViewModel(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun loadsTheMaterialByItsId() {
        viewModel.loadMaterial("mt_video_1")
        TestBackend.idleMain()
        val item = viewModel.getMaterialItem().value!!
        assertEquals("Birthday Wishes", item.biName)
        assertEquals("local_sdk_video", item.biCateType)
        assertEquals(0, viewModel.getStateEvent().value!!.status)
    }

    @Test
    fun anUnknownIdFailsWithTheServerMessageAndCanBeRetried() {
        viewModel.loadMaterial("nope")
        TestBackend.idleMain()
        // A failed load publishes no item, only state status 2 with the backend's message.
        assertNull(viewModel.getMaterialItem().value)
        assertEquals(2, viewModel.getStateEvent().value!!.status)
        assertEquals("no material nope", viewModel.getStateEvent().value!!.msg)

        // Retry: the same view model still accepts a new load after a failure and then publishes
        // that item.
        viewModel.loadMaterial("mt_pic_1")
        TestBackend.idleMain()
        assertEquals("Festival Card", viewModel.getMaterialItem().value!!.biName)
    }
}
