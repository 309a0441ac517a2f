/*
 * Tests MaterialShowEvaluator, which reports the positions of rows that come fully into view in a
 * RecyclerView, and ReportIdsAction, which sends those positions to TestBackend as a statistics
 * event. list() builds a laid-out list of fixed-size rows so scroll offsets map to exact
 * positions. The listener collects each reported set, and those sets are then sent as one list and
 * read back from the backend.
 */
package com.ai.fly.material.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaterialShowEvaluatorTest {
    /**
     * Started at construction, so the backend is up before the test and its statistics can be
     * read.
     */
    private val backend = TestBackend.start()

    @After
    fun tearDown() = TestBackend.reset()

    private fun list(): RecyclerView {
        val context = RuntimeEnvironment.getApplication()
        // 30 rows, each 100 px tall, in a view measured exactly to 400 x 450 px. So at most 4.5
        // rows fit at once, and each scroll offset gives a known set of whole rows.
        return RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(TextView(context).apply { layoutParams = ViewGroup.LayoutParams(-1, 100) }) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun getItemCount() = 30
            }
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY))
            layout(0, 0, 400, 450)
        }
    }

    @Test
    fun newlyShownPositionsAreReportedToThePhpServer() {
        TestBackend.runIoInline()
        val recycler = list()
        val evaluator = MaterialShowEvaluator(recycler)
        val seen = mutableListOf<List<Int>>()
        // Each reported set is sorted before it is stored, so the comparison does not depend on
        // set order.
        evaluator.setListener(object : MaterialShowEvaluator.Listener {
            override fun onIdsChanged(ids: Set<Int>?) {
                seen.add(ids!!.sorted())
            }
        })
        // 250 then 200 px gives offsets 250 and 450. The second report is only 7 and 8, because 5
        // and 6 were already reported, so only positions not seen before are sent.
        recycler.scrollBy(0, 250)
        recycler.scrollBy(0, 200)

        // 100 px rows in a 450 px list: rows 3-6 are whole after 250 px, rows 5-8 after 450 px
        assertEquals(listOf(listOf(3, 4, 5, 6), listOf(7, 8)), seen)
        // All reported positions go in one list, so a single event is expected.
        ReportIdsAction(evaluator).invoke(seen.flatten())
        val event = backend.statistics().last()
        assertEquals("MaterialShowReport", event["eventId"].asString)
        // The positions are sent as one comma-joined string in the order given.
        assertEquals("3,4,5,6,7,8", event["Ids"].asString)
    }
}
