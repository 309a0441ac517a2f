/*
 * Supplies an OkHttp Dns that resolves names through the GSLB HttpDnsService, which is created
 * once when the object initializes. A lookup takes the asynchronous result and falls back to the
 * blocking one when that has no IPs. It then converts the IP strings to InetAddress, and uses the
 * DnsCache lookup only if no address survives. Lookups take only the fair read lock.
 */
package httpdns

import com.ai.fly.base.service.CommonService
import com.ai.fly.utils.CountryUtil
import com.bi.basesdk.http.DnsCache
import com.dralavo.log.Logger
import com.yy.gslbsdk.DnsResultInfo
import com.yy.gslbsdk.HttpDnsService
import com.yy.mobile.util.taskexecutor.smartdns.GSLBDnsExecutor
import okhttp3.Dns
import tv.athena.core.axis.Axis
import tv.athena.util.RuntimeInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

object HttpDnsResolver {

    private val lock = ReentrantReadWriteLock(true)
    private val localDns = DnsCache(10000)

    private fun toInetAddresses(hostname: String, res: DnsResultInfo): List<InetAddress> {
        val list: ArrayList<InetAddress> = java.util.ArrayList()

        if (res.mIps.isEmpty()) {
            return list
        }
        // An address that fails to parse is logged and skipped, so one bad entry does not drop the
        // rest.
        for (i in res.mIps.indices) {
            try {
                val address = InetAddress.getByAddress(hostname, ipToBytes(res.mIps[i]))
                list.add(address)
            } catch (thr: Throwable) {
                Logger.tag("OkHttpDns").error("Parse Ip Address Failed!", thr)
            }
        }

        if (list.isEmpty()) {
            Logger.tag("OkHttpDns").info("lookup host Success! But parseIpv4Address Error! Host: %s ErrorCode:%s  IPS: %s", res.mDataSource, res.mErrorCode, res.mIps.toList())
        } else {
            Logger.tag("OkHttpDns").debug(
                    "lookup host Success! hostname:" + hostname + " mDataSource:" + res.mDataSource + " mErrorCode:" + res.mErrorCode + " res.IPList:" + res.mIps.toList())
        }
        return list
    }

    private fun ipToBytes(ip: String): ByteArray {
        val bytes = ByteArray(4)
        val parts = ip.split(dotRegex).toTypedArray()
        for (i in 0..3) {
            bytes[i] = parts[i].toInt().toByte()
        }
        return bytes
    }

    private fun createHttpDnsService(): HttpDnsService {
        val service = Axis.getService(CommonService::class.java)
        val country = service?.country ?: CountryUtil.defaultCountry()

        // Without a CommonService the guid is empty and the country comes from CountryUtil.
        val guid = service?.guid ?: ""

        return HttpDnsService.getService(RuntimeInfo.getContext(), "YOUR_GSLB_APP_ID", GSLBDnsExecutor(), guid, country)
                .apply {
                    setLogEnabled(RuntimeInfo.isDebuggable)
                    setGslbEventMessager {
                        Logger.tag("OkHttpDns").debug("onMessage $it")
                    }
                    setCacheMaxExpired(60 * 60 * 24 * 7)
                }
    }

    /** The resolver to hand to OkHttp (OkHttpClient.Builder.dns). */
    val dns: Dns

    init {
        val httpDnsService = createHttpDnsService()
        dns = object : Dns {
            @Throws(UnknownHostException::class)
            override fun lookup(hostname: String): List<InetAddress> {
                Logger.tag("OkHttpDns").debug("hostname begin = $hostname")
                return lock.read {
                    httpDnsService.getIpsByHostAsync(hostname, true, false).run {
                        if (mIps.isEmpty()) {
                            Logger.tag("OkHttpDns").debug("getIpsByHostAsync isEmpty")
                            httpDnsService.getIpsByHost(hostname)
                        } else {
                            this
                        }
                    }.run {
                        toInetAddresses(hostname, this).takeIf { it.isNotEmpty() }
                    }
                } ?: localDns.lookup(hostname)
            }
        }
    }

    /**
     * Initialized after init, which works because ipToBytes runs only from lookup, never while the
     * object is being built.
     */
    private val dotRegex = "\\.".toRegex()
}
