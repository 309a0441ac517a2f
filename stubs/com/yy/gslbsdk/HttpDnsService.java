// Stands in for the maker's GSLB HTTP-DNS SDK (com.yy.gslbsdk): instead of asking the GSLB
// servers it resolves hosts through the system resolver and keeps the answers for a while.
package com.yy.gslbsdk;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class HttpDnsService {
    public interface GslbEventMessager {
        void onMessage(String message);
    }

    private static volatile HttpDnsService instance;

    private final Executor executor;
    private final Map<String, CachedIps> cache = new ConcurrentHashMap<>();
    private volatile long cacheMaxExpiredMillis = 24L * 60 * 60 * 1000;
    private volatile GslbEventMessager messager;

    private static final class CachedIps {
        final String[] ips;
        final long time;

        CachedIps(String[] ips, long time) {
            this.ips = ips;
            this.time = time;
        }
    }

    private HttpDnsService(Executor executor) {
        this.executor = executor;
    }

    public static HttpDnsService getService(Context context, String appId, Executor executor, String guid, String country) {
        if (instance == null) {
            synchronized (HttpDnsService.class) {
                if (instance == null) {
                    instance = new HttpDnsService(executor);
                }
            }
        }
        return instance;
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setGslbEventMessager(GslbEventMessager messager) {
        this.messager = messager;
    }

    /** How long a cached answer may be handed out, in seconds. */
    public void setCacheMaxExpired(int seconds) {
        cacheMaxExpiredMillis = seconds * 1000L;
    }

    /** Answers from the cache at once (empty when there is none) and refreshes it in the background. */
    public DnsResultInfo getIpsByHostAsync(String host, boolean refresh, boolean ipv6) {
        DnsResultInfo info = new DnsResultInfo();
        CachedIps cached = cache.get(host);
        if (cached != null && System.currentTimeMillis() - cached.time <= cacheMaxExpiredMillis) {
            info.mIps = cached.ips;
            info.mDataSource = DnsResultInfo.SOURCE_CACHE;
        }
        if (refresh || cached == null) {
            executor.execute(() -> getIpsByHost(host));
        }
        return info;
    }

    public DnsResultInfo getIpsByHost(String host) {
        DnsResultInfo info = new DnsResultInfo();
        try {
            List<String> ips = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    ips.add(address.getHostAddress());
                }
            }
            info.mIps = ips.toArray(new String[0]);
            info.mDataSource = DnsResultInfo.SOURCE_SYSTEM;
            cache.put(host, new CachedIps(info.mIps, System.currentTimeMillis()));
        } catch (UnknownHostException e) {
            info.mErrorCode = DnsResultInfo.ERROR_UNKNOWN_HOST;
            GslbEventMessager m = messager;
            if (m != null) {
                m.onMessage("lookup failed: " + host);
            }
        }
        return info;
    }
}
