/*
 * Exercises the shared screen behavior through VFlyTestRoomActivity. The first test checks that
 * the layout wires bottomButton and that the toolbar becomes the action bar whose navigation
 * button finishes the screen. The second checks that requestPermission runs only the action that
 * matches the outcome.
 */
package com.ai.fly.appbase

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.ai.fly.R
import com.ai.fly.settings.VFlyTestRoomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseScreenTest {

    @Test
    fun screenIsBuiltAndToolbarBackLeavesIt() {
        val activity = Robolectric.buildActivity(VFlyTestRoomActivity::class.java).setup().get()
        assertSame(activity.findViewById<Button>(R.id.bottom_btn1), activity.bottomButton)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarView)
        assertNotNull(activity.supportActionBar)
        // The screen's own createLoadingView gives none, so asking for one shows nothing.
        activity.showLoadingView("wait")

        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Clicking the toolbar's first ImageButton, its navigation button, must finish the
        // activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionRunsOnlyTheDeniedAction() {
        val activity = Robolectric.buildActivity(VFlyTestRoomActivity::class.java).setup().get()
        val calls = mutableListOf<String>()
        activity.requestPermission(arrayOf(Manifest.permission.READ_CALENDAR), 925, { calls += "granted" }, { calls += "denied" })
        // The permission is not yet held, so neither action runs until a result arrives.
        assertEquals(emptyList<String>(), calls)

        // A denied result for the same request code 925 runs only the denied action.
        activity.onRequestPermissionsResult(925, arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied"), calls)

        // Once the permission is held, a new request runs the granted action at once, without
        // waiting for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        activity.requestPermission(arrayOf(Manifest.permission.READ_CALENDAR), 925, { calls += "granted" }, { calls += "denied" })
        assertEquals(listOf("denied", "granted"), calls)
    }
}
