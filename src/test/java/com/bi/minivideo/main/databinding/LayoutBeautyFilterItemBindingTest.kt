/*
 * Inflates the beauty filter row binding and checks three things: it shows the item's name, it
 * shows its check icon only while the item is checked, and it hands the bound model to the tap
 * callback.
 */
package com.bi.minivideo.main.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import beautyfilter.BeautyFilterModel
import com.bi.minivideo.main.camera.edit.model.EffectItem
import com.bi.minivideo.main.camera.edit.model.LocalEffectItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutBeautyFilterItemBindingTest {
    @Test
    fun filterRowShowsNameFollowsCheckedStateAndReportsTaps() {
        val binding = LayoutBeautyFilterItemBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, false)
        val effect = LocalEffectItem(EffectItem().apply { id = 7; name = "Rosy" }, true)
        var tapped: BeautyFilterModel? = null
        val model = BeautyFilterModel(effect) { tapped = it }
        binding.setItem(model)
        // Data binding applies changes lazily, so every change is followed by
        // executePendingBindings before the views are read.
        binding.executePendingBindings()

        assertEquals("Rosy", binding.nameText.text.toString())
        // The check icon is found by position, as the row root's third child, so a reordered
        // layout breaks this lookup.
        val check = (binding.root as ViewGroup).getChildAt(2) as ImageView
        assertEquals(View.GONE, check.visibility)

        effect.isChecked.set(true)
        binding.executePendingBindings()
        assertEquals(View.VISIBLE, check.visibility)

        // assertSame requires the exact model instance passed to setItem, not an equal copy.
        binding.root.performClick()
        assertSame(model, tapped)
    }
}
