package unlock

import android.view.View

interface UnlockService {
    /**
     * Shows an unlock ad for the click on [view]. True when the ad flow takes the click over
     * (the callback's onResume then runs the action once the reward is granted); false when no ad
     * can be shown and the caller runs the action itself.
     */
    fun tryUnlock(view: View, callback: UnlockCallback): Boolean
}
