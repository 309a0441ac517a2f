package com.ai.fly.base.wup.VF;

/** The caller's identity sent with WUP calls of servant vfui. */
public class UserId {
    public long lUid;
    public String sCountry;
    public String sVersion;
    public String sGuid;
    public String sLang;
}
