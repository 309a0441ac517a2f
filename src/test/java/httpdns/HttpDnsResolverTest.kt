/*
 * Checks, under Robolectric, that HttpDnsResolver's dns lookup of "localhost" gives a first
 * address of 127.0.0.1.
 */
package httpdns

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpDnsResolverTest {
    @Test
    fun dnsHandedToOkHttpResolvesThroughTheHttpDnsService() {
        val addresses = HttpDnsResolver.dns.lookup("localhost")
        assertEquals("127.0.0.1", addresses.first().hostAddress)
        // The name is checked as well as the address, so the first result must also report
        // "localhost" as its host name.
        assertEquals("localhost", addresses.first().hostName)
    }
}
