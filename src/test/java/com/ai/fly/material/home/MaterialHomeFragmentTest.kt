package com.ai.fly.material.home

import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.R
import com.ai.fly.biz.main.MainActivity
import com.ai.fly.biz.material.edit.MaterialEditActivity
import com.ai.fly.testing.FreshVenusService
import com.ai.fly.testing.TestBackend
import com.bi.basesdk.pojo.MaterialItem
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaterialHomeFragmentTest {
    @get:Rule
    val venus = FreshVenusService()

    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun homeTabListsTheStandInsMaterialsPageByPageAndATapOpensTheEditor() {
        TestBackend.start()
        TestBackend.runIoInline()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idleMain()
        val list = activity.findViewById<RecyclerView>(R.id.material_rv)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseQuickAdapter<MaterialItem, *>
        assertEquals(10, adapter.data.size)
        list.scrollToPosition(adapter.itemCount - 1)
        TestBackend.idleMain()
        assertEquals(20, adapter.data.size)
        assertEquals("Eid Mubarak", adapter.data.last().biName)

        list.scrollToPosition(0)
        TestBackend.idleMain()
        list.findViewHolderForAdapterPosition(adapter.headerLayoutCount)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MaterialEditActivity::class.java.name, started.component!!.className)
        assertEquals("mt_video_1", (started.getSerializableExtra("key_material_item") as MaterialItem).biId)
    }
}
