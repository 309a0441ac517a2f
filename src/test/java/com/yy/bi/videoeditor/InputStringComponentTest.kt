/*
 * Robolectric test for the string input component. Clicking its view starts InputStringActivity
 * for a result from the host fragment. Feeding that result's CONTENT back into onPickResult sets
 * the component's text and the bean's selectData, ends the server handler chain with success, and
 * lets validation pass.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import com.yy.bi.videoeditor.component.InputServerHandler
import com.yy.bi.videoeditor.component.InputStringComponent
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.InputStringActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputStringComponentTest {
    @Test
    fun textTypedOnTheTextScreenBecomesTheInput() {
        val fragment = hostFragment()
        val result = ChainResult()
        val component = InputStringComponent(fragment.requireContext(), LinearLayout(fragment.requireContext()), 0).apply {
            inputBean = InputBean().apply { type = "string"; title = "Name"; tips = "Your name" }
            // A path that the test never creates. This input's result is plain text, so nothing is
            // expected to be written there.
            inputResourcePath = "/tmp/none"
            inputHandler = InputServerHandler<InputStringComponent>(fragment.requireContext(), "/tmp/none")
            inputCallback = result
            setFragment(fragment)
        }

        // The click is what launches the text screen. The test reads the started intent back from
        // the fragment's activity.
        component.getView()!!.performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(InputStringActivity::class.java.name, started.intent.component!!.className)

        // This stands in for the text screen returning, using the same CONTENT extra that
        // InputStringActivity uses.
        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent().putExtra("CONTENT", "Ann")))
        result.await()

        assertEquals("Ann", component.getText())
        // The typed text is shown on the component and also stored in the bean as its selectData.
        assertEquals("Ann", component.inputBean.selectData)
        assertTrue(result.completed)
        assertTrue(component.validate(false))
    }
}
