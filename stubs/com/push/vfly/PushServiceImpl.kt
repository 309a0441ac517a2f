// Stand-in for the app's push module over the outside push SDK: no push messages arrive here.
package com.push.vfly

import android.content.Context
import com.dralavo.log.Logger

class PushServiceImpl : PushService {
    override fun onScreenAction(context: Context, action: String) {
        Logger.info("PushService", "screen action $action")
    }

    /** No deep link of this app names a push tag, so none carries one. */
    override fun actionHasPushTag(actionUrl: String?): Boolean = false
}
