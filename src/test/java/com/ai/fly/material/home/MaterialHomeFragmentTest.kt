package com.ai.fly.material.home

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.R
import com.ai.fly.testing.TestBackend
import com.bi.basesdk.pojo.MaterialItem
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.athena.core.axis.Axis

@RunWith(RobolectricTestRunner::class)
class MaterialHomeFragmentTest {
    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun listsTheStandInsMaterialsPageByPage() {
        TestBackend.start()
        TestBackend.runIoInline()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Axis.getService(MaterialHomeService::class.java)!!.materialHomeFragment!!
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        TestBackend.idleMain()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.material_rv)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseQuickAdapter<MaterialItem, *>
        assertEquals(10, adapter.data.size)
        list.scrollToPosition(adapter.itemCount - 1)
        TestBackend.idleMain()
        assertEquals(14, adapter.data.size)
        assertEquals("Eid Mubarak", adapter.data.last().biName)
    }
}
