package d

import android.app.Activity
import com.dralavo.commonutil.util.SpUtil

/** Counts the user's main clicks (download, make), which the app's prompts are timed by. */
object DialogHelper {
    fun notifyClick(activity: Activity?) {
        SpUtil.putInt("dialog_helper_clicks", SpUtil.getInt("dialog_helper_clicks", 0) + 1)
    }
}
