package com.ai.fly.base.wup.VF;

/** An operation ad in the video feed. */
public class OperAd {
    public int iType;
    public String sTitle;
    public String sCoverUrl;
    public long lTimestamp;
    public Referral tReferral;
}
