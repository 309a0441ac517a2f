package channelservice

import channelapi.ChannelApi
import channelapi.ChannelApiImpl

/** Entry of the referral-feed channel module: its API client and the options the app starts it with. */
object ChannelServices {
    private val api: ChannelApi by lazy { ChannelApiImpl() }
    private var option: ChannelOption? = null

    fun init(option: ChannelOption) {
        this.option = option
    }

    fun getChannelApi(): ChannelApi? = api

    fun getChannelOption(): ChannelOption? = option
}
