/*
 * Tests touch handling in ProAdjustFragment inside a host fragment that implements its Callback
 * and logs each event in order. setUp gives the video a size of 720x1280 and lays the adjust view
 * out at 360x640, so one screen pixel equals two video pixels. It then adds one effect with both
 * transforms, and touch replays screen points as a single gesture. The assertions read the
 * effect's transforms back in video pixels and check the last callback the host received.
 */
package com.ai.material.pro.ui.adjust

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.proeditor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Effects placed over a 720x1280 video shown at half size (360x640). */
@RunWith(RobolectricTestRunner::class)
class ProAdjustFragmentTest {
    /**
     * Records each callback as a name paired with its effect, so tests can check which event fired
     * and in what order; its view is the container the adjust fragment is added to.
     */
    class Host : Fragment(), ProAdjustFragment.Callback {
        val events = ArrayList<Pair<String, EffectWrapper?>>()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            FrameLayout(requireContext()).apply { id = 0x7f0affff }
        override fun onEffectSelected(effectWrapper: EffectWrapper?) { events.add("selected" to effectWrapper) }
        override fun onEffectChanged(effectWrapper: EffectWrapper) { events.add("changed" to effectWrapper) }
        override fun onEffectDeleted(effectWrapper: EffectWrapper) { events.add("deleted" to effectWrapper) }
        override fun onEffectEdit(effectWrapper: EffectWrapper) { events.add("edit" to effectWrapper) }
        override fun onEffectReplaced(effectWrapper: EffectWrapper) { events.add("replaced" to effectWrapper) }
        override fun onEffectClone(effectWrapper: EffectWrapper) { events.add("clone" to effectWrapper) }
    }

    private fun transform(x: Float, y: Float, type: Int) = EffectWrapper.TransformInfo().also { it.x = x; it.y = y; it.type = type }

    /** The effect sits at (360, 320) in the video, 0.4 of its width, square: on screen a 144 px frame around (180, 160). */
    private fun setUp(): Triple<Host, ProAdjustFragment, EffectWrapper> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().start().resume().get()
        val host = Host()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        val adjust = ProAdjustFragment.newInstance()
        host.childFragmentManager.beginTransaction().add(0x7f0affff, adjust).commitNow()
        adjust.setVideoSize(720, 1280)
        // Sets the view's bounds directly to 360x640, the display size that all touch coordinates
        // in these tests assume.
        adjust.requireView().findViewById<View>(R.id.adjustView).layout(0, 0, 360, 640)
        // A width of 0.4 of 720 is 288 video px, or 144 on screen; with aspect 1 the frame spans x
        // 108..252 and y 88..232 around (180, 160).
        val effect = EffectWrapper().also {
            it.effectWidth = 0.4f
            it.effectAspect = 1f
            it.outerTransformInfo = transform(360f, 320f, 0)
            it.innerTransformInfo = transform(360f, 320f, 1)
        }
        adjust.addEffect(effect, ProAdjustFragment.TYPE_DOUBLE)
        return Triple(host, adjust, effect)
    }

    /**
     * The first point becomes ACTION_DOWN, the last ACTION_UP and any in between ACTION_MOVE, 16
     * ms apart; with only two points there is no move.
     */
    private fun touch(adjust: ProAdjustFragment, vararg points: Pair<Float, Float>) {
        val view = adjust.requireView().findViewById<View>(R.id.adjustView)
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 16L, action, x, y, 0))
        }
    }

    @Test
    fun draggingTheFrameMovesTheEffectInTheVideo() {
        val (host, adjust, effect) = setUp()
        // Grabs the frame's left edge at (108, 160) and drags it 50 px right and 50 px down; at
        // half scale that is 100 video px, so (360, 320) becomes (460, 420).
        touch(adjust, 108f to 160f, 158f to 210f, 158f to 210f)
        assertEquals(460f, effect.outerTransformInfo!!.x, 0.01f)
        assertEquals(420f, effect.outerTransformInfo!!.y, 0.01f)
        // For a TYPE_DOUBLE effect the inner transform moves along with the outer one.
        assertEquals(460f, effect.innerTransformInfo!!.x, 0.01f)
        assertEquals("changed" to effect, host.events.last())
        assertSame(effect, adjust.getSelectedEffect())
    }

    @Test
    fun deleteButtonAsksToDeleteTheEffect() {
        val (host, adjust, effect) = setUp()
        // (108, 88) is the frame's top-left corner, and a tap there produces the delete event.
        touch(adjust, 108f to 88f, 108f to 88f)
        assertEquals("deleted" to effect, host.events.first { it.first == "deleted" })
    }

    @Test
    fun touchOutsideEveryEffectUnselects() {
        val (host, adjust, _) = setUp()
        // (20, 600) lies outside the frame, so the selection is cleared and reported to the host
        // as null.
        touch(adjust, 20f to 600f, 20f to 600f)
        assertEquals("selected" to null, host.events.last())
        assertEquals(null, adjust.getSelectedEffect())
    }
}
