package com.ai.fly.utils

import android.os.Environment
import android.os.StatFs

object StorageUtil {
    /** Free space in MB on the shared storage, or on the data partition when it is not mounted. */
    @JvmStatic
    fun getAvailableSizeMb(): Long {
        val dir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            Environment.getExternalStorageDirectory()
        } else {
            Environment.getDataDirectory()
        }
        return StatFs(dir.path).availableBytes / (1024 * 1024)
    }
}
