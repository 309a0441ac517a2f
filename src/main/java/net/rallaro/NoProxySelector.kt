/*
 * Routes every URI directly with no proxy and ignores reported connection failures.
 */
package net.rallaro

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

object NoProxySelector : ProxySelector() {
    override fun select(uri: URI?): List<Proxy> {
        // A null URI throws IllegalArgumentException instead of getting a direct route.
        require(uri != null) { "uri must not be null" }

        return listOf(Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: URI?, socketAddress: SocketAddress?, ioException: IOException?) = Unit
}
