/*
 * Robolectric tests for the text input screen. It opens with an InputBean and an optional starting
 * text. It filters typing by the bean's stringType and maxLength. On OK, it returns the text
 * through the result intent, or shows the tips as a toast and stays open when the text is empty.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.InputStringActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InputStringActivityTest {
    /**
     * CONTENT is the text already in the field and may be null for an empty start.
     */
    private fun start(bean: InputBean, content: String?): InputStringActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), InputStringActivity::class.java)
            .putExtra("INPUT_BEAN", bean)
            .putExtra("CONTENT", content)
        return Robolectric.buildActivity(InputStringActivity::class.java, intent).setup().get()
    }

    @Test
    fun typedNumberIsReturned() {
        val activity = start(InputBean().apply { tips = "Your age"; stringType = "number"; maxLength = 3 }, "1")
        val et = activity.findViewById<EditText>(com.yy.bi.videoeditor.common.R.id.etValue)

        // With stringType "number", the "x" is rejected, so the field goes from "1" to "12" after
        // the next append.
        et.text.append("x")
        et.text.append("2")
        activity.findViewById<AppCompatImageView>(com.yy.bi.videoeditor.common.R.id.btnOk).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // extractContent reads the returned text back out of the result intent.
        assertEquals("12", InputStringActivity.extractContent(shadowOf(activity).resultIntent))
    }

    @Test
    fun emptyInputShowsHintAndStays() {
        // Null content leaves the field empty, which is what makes OK refuse.
        val activity = start(InputBean().apply { tips = "Your name" }, null)

        activity.findViewById<AppCompatImageView>(com.yy.bi.videoeditor.common.R.id.btnOk).performClick()

        assertFalse(activity.isFinishing)
        assertEquals("Your name", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun replacingSelectionIsCheckedWithoutTheReplacedText() {
        // "regular:" is followed by the pattern the text must match: zero to two letters from a to
        // c.
        val activity = start(InputBean().apply { stringType = "regular:[a-c]{0,2}" }, "ab")
        val et = activity.findViewById<EditText>(com.yy.bi.videoeditor.common.R.id.etValue)

        // Replacing "ab" with "c" must be checked against the resulting "c". Checking it against
        // "abc" (the old text plus the new letter) would break the two-letter limit and reject the
        // edit.
        et.text.replace(0, 2, "c")

        assertEquals("c", et.text.toString())
    }
}
