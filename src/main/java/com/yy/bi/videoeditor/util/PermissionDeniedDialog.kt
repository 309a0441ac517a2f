/*
 * Shows an alert about a denied permission, with a button that opens the app's details page in
 * system settings. The fragment constructor only resolves the fragment's activity.
 */
package com.yy.bi.videoeditor.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.yy.bi.videoeditor.R

/** Tells the user a permission is missing and offers the app's system settings. */
class PermissionDeniedDialog(private val activity: Activity) {
    /**
     * requireActivity throws when the fragment is not attached, so this must be built while it is
     * attached.
     */
    constructor(fragment: Fragment) : this(fragment.requireActivity())

    fun show() {
        // A finishing activity gets no dialog.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.video_editor_permission_denied)
            .setNegativeButton(R.string.video_editor_cancel, null)
            .setPositiveButton(R.string.video_editor_open_settings) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .show()
    }
}
