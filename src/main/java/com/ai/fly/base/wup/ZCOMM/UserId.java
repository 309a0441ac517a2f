package com.ai.fly.base.wup.ZCOMM;

/** The caller's identity sent with WUP calls of servant commui. */
public class UserId {
    public int iAppId;
    public long lUid;
    public String sGuid;
    public String sVersion;
    public String sCountry;
}
