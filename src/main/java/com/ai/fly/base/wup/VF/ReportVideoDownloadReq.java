package com.ai.fly.base.wup.VF;

/** One video download. */
public class ReportVideoDownloadReq {
    public long lMomId;
    public String sMaterialId;
    public String sMaterialType;
}
