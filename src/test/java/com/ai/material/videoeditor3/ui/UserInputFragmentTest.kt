/*
 * Checks that UserInputFragment builds one input component and one child view for each template
 * input whose type it knows, and skips the others. It also checks that an empty form fails
 * validation. The input list, video bean and resource path are all set before init(), which builds
 * the components from them.
 */
package com.ai.material.videoeditor3.ui

import androidx.fragment.app.FragmentActivity
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserInputFragmentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun templateInputsShowOneComponentEachAndAnUnknownTypeIsSkipped() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = UserInputFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val inputs = listOf(
            InputBean().apply { type = "string"; title = "Name"; path = "name.json" },
            InputBean().apply { type = "image"; title = "Photo"; path = "photo.png"; width = 100; height = 100 },
            InputBean().apply { type = "no_such_type"; title = "?" },
            InputBean().apply { type = "multi_image"; title = "Photos"; multiPath = arrayListOf() },
        )
        fragment.setInputList(inputs)
        fragment.setVideoInputBean(VideoInputBean())
        fragment.setInputResourcePath(tmp.root.absolutePath)
        fragment.init()

        // Of the four inputs, no_such_type is dropped, which leaves three components and three
        // child views.
        assertEquals(3, fragment.mInputComponentList.size)
        assertEquals(3, fragment.getContainerView().childCount)
        // Nothing picked yet, so the inputs are not complete.
        assertFalse(fragment.checkInputValuesValidity(false))
    }
}
