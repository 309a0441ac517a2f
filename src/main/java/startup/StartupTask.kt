package startup

import android.app.Activity
import bireport.BiReporter
import com.dralavo.commonutil.util.SpUtil

/** Start-up work of the home screen: counts the app's starts and reports the first one. */
class StartupTask {
    fun run(activity: Activity) {
        val count = SpUtil.getInt("app_start_count", 0) + 1
        SpUtil.putInt("app_start_count", count)
        if (count == 1) {
            BiReporter.getInstance().onEvent("FirstStart", activity.packageName)
        }
    }
}
