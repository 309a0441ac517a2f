package com.dralavo.commonutil.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

object PermissionHelper {
    /** True when the app may write shared storage; otherwise asks for it with [requestCode] and returns false. */
    @JvmStatic
    fun hasStoragePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true
        activity.requestPermissions(arrayOf(permission), requestCode)
        return false
    }
}
