/*
 * Robolectric tests for the lyric input screen. It is started with an InputBean, existing lyric
 * rows and a resource folder. Its random button fills the rows from a text file in that folder
 * after a confirm dialog, and its right button returns the rows through the result intent. Without
 * a bean, the screen finishes during setup.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.yy.bi.videoeditor.common.R
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.InputLyricActivity
import com.yy.bi.videoeditor.ui.bean.OfLrcInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InputLyricActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The CONTENT rows are "old" and an empty row. The non-empty row is why the random button asks
     * for confirmation. RESOURCE_PATH is the folder in which randomTextFromFile is looked up.
     */
    private fun intent(bean: InputBean?) =
        Intent(RuntimeEnvironment.getApplication(), InputLyricActivity::class.java)
            .putExtra("INPUT_BEAN", bean)
            .putParcelableArrayListExtra("CONTENT", arrayListOf(OfLrcInfo("old"), OfLrcInfo("")))
            .putExtra("RESOURCE_PATH", tmp.root.absolutePath)

    @Test
    fun randomTextFillsTheLinesAndIsReturned() {
        // The expected result uses only the text before "+". It is split after "birthday,", and
        // the second row keeps its leading space.
        tmp.newFile("texts.txt").writeText("happy birthday, my friend+ignored\n")
        val bean = InputBean().apply { path = "lyric.lrc"; randomTextFromFile = "texts.txt"; autoWrapLength = 14 }
        val activity = Robolectric.buildActivity(InputLyricActivity::class.java, intent(bean)).setup().get()

        activity.findViewById<TextView>(R.id.randomBtn).performClick()
        // A row already has text, so the first tap asks before replacing it.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the dialog's button queued on the main looper, so the rows are filled before
        // the right button returns them.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<TextView>(R.id.rightBtn).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Both original rows, "old" and the empty one, are replaced by the two rows of random
        // text.
        val lines = InputLyricActivity.getLyricsFromResult(shadowOf(activity).resultIntent)!!.map { it.text }
        assertEquals(listOf("happy birthday,", " my friend"), lines)
    }

    @Test
    fun missingInputBeanClosesTheScreen() {
        // A null INPUT_BEAN makes the activity finish during setup.
        val activity = Robolectric.buildActivity(InputLyricActivity::class.java, intent(null)).setup().get()
        assertTrue(activity.isFinishing)
    }
}
