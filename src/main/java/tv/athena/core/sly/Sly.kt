package tv.athena.core.sly

import org.greenrobot.eventbus.EventBus

/**
 * The app's in-process message bus: a subscriber gets each posted message through its
 * `@Subscribe` methods that take the message's type.
 */
class Sly {
    companion object {
        private val bus: EventBus = EventBus.builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .build()

        @JvmStatic
        fun subscribe(subscriber: Any) {
            if (!bus.isRegistered(subscriber)) {
                bus.register(subscriber)
            }
        }

        @JvmStatic
        fun unSubscribe(subscriber: Any) {
            bus.unregister(subscriber)
        }

        @JvmStatic
        fun postMessage(message: Any) {
            bus.post(message)
        }
    }
}
