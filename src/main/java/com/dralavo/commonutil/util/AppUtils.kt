/*
 * Answers by asking PackageManager for the package's info. NameNotFoundException means not
 * installed, and flags are passed on as given.
 */
package com.dralavo.commonutil.util

import android.content.pm.PackageManager
import com.dralavo.commonutil.system.RuntimeContext

object AppUtils {
    @JvmStatic
    fun isAppInstalled(packageName: String, flags: Int): Boolean = try {
        RuntimeContext.getApplicationContext().packageManager.getPackageInfo(packageName, flags)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
