package com.bi.basesdk.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/** The system resolver with each host's answer kept for a while. */
public class DnsCache {
    private final long expireMillis;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final List<InetAddress> addresses;
        final long time;

        Entry(List<InetAddress> addresses, long time) {
            this.addresses = addresses;
            this.time = time;
        }
    }

    /** @param expireMillis how long an answer is reused before the system is asked again */
    public DnsCache(long expireMillis) {
        this.expireMillis = expireMillis;
    }

    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long now = System.currentTimeMillis();
        Entry entry = entries.get(hostname);
        if (entry != null && now - entry.time < expireMillis) {
            return entry.addresses;
        }
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        entries.put(hostname, new Entry(addresses, now));
        return addresses;
    }
}
