package helper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException

/** EventBus registration that tolerates subscribers with no @Subscribe method and repeated calls. */
object EventBusHelper {
    fun register(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) return
        try {
            EventBus.getDefault().register(subscriber)
        } catch (e: EventBusException) {
            // No @Subscribe method: nothing to deliver to it.
        }
    }

    fun unregister(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber)
    }
}
