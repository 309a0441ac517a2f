package hook

import bireport.BiReporter
import com.dralavo.commonutil.util.SpUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Runs when the home screen resumes: reports the day's first visit once per day. */
object MainResumeHook {
    @JvmStatic
    fun onResume() {
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (SpUtil.getString("main_resume_day", null) != today) {
            SpUtil.putString("main_resume_day", today)
            BiReporter.getInstance().onEvent("DailyActive", today)
        }
    }
}
