package channelservice

/** How the app starts the channel module; [isDebug] picks the debug feed server. */
class ChannelOption(private val debug: Boolean) {
    fun isDebug(): Boolean = debug
}
