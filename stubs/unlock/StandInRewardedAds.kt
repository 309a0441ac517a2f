// Stands in for the rewarded-ad network behind the app's unlock service: it "shows" an ad and
// grants the reward only when a test has set rewardGranted; otherwise the locked action never runs.
package unlock

import android.os.Handler
import android.os.Looper
import android.view.View

class StandInRewardedAds : UnlockService {
    override fun tryUnlock(view: View, callback: UnlockCallback): Boolean {
        callback.onPause()
        if (rewardGranted) Handler(Looper.getMainLooper()).post { callback.onResume() }
        return true
    }

    companion object {
        @JvmStatic
        var rewardGranted = false
    }
}
