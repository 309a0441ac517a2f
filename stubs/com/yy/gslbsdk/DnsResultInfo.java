// Stands in for the maker's GSLB HTTP-DNS SDK (com.yy.gslbsdk): the result of one host lookup.
package com.yy.gslbsdk;

public class DnsResultInfo {
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_CACHE = 1;
    public static final int SOURCE_SYSTEM = 2;

    public static final int OK = 0;
    public static final int ERROR_UNKNOWN_HOST = 1;

    /** IPv4 addresses as dotted strings; empty when nothing was found. */
    public String[] mIps = new String[0];
    public int mDataSource = SOURCE_NONE;
    public int mErrorCode = OK;
}
