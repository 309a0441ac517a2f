package com.ai.fly.biz.material.edit

import com.dralavo.commonutil.util.SpUtil

/** Whether the material editor's storage permission was granted at its last request (kept across starts). */
object StoragePermissionStore {
    private const val KEY = "material_storage_permission_requested"

    @JvmStatic
    fun isRequested(): Boolean = SpUtil.getBoolean(KEY, false)

    @JvmStatic
    fun setRequested(requested: Boolean) = SpUtil.putBoolean(KEY, requested)
}
