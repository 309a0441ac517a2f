/*
 * Receives either the parsed result or a ChException, as ChannelRequestManager reports them.
 */
package channelapi

import com.groud.luluchatchannel.module.exception.ChException

interface ChannelCallback<T>{
    fun onResponse(response: T)
    fun onFailure(e: ChException)
}
