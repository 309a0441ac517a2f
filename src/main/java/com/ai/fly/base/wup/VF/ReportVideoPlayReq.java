package com.ai.fly.base.wup.VF;

/** One video play and how long it played (seconds). */
public class ReportVideoPlayReq {
    public long lMomId;
    public int iDuration;
    public String sMaterialId;
    public String sMaterialType;
}
