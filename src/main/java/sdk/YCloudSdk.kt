package sdk

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's one entry to the YCloud recording/processing SDK set-up: the recorder and the effect
 * processor call init() before use, and setOption to turn the SDK's processing option on
 * (camera recording) or off (offline effect processing). The SDK build here needs no set-up, so
 * init only marks it done once.
 */
object YCloudSdk {
    private val initialized = AtomicBoolean()

    @Volatile
    var optionEnabled = false
        private set

    @JvmStatic
    fun init() {
        initialized.compareAndSet(false, true)
    }

    @JvmStatic
    fun setOption(enabled: Boolean) {
        optionEnabled = enabled
    }
}
