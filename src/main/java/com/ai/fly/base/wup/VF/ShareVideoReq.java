package com.ai.fly.base.wup.VF;

/** One video share to a channel. */
public class ShareVideoReq {
    public long lMomId;
    public String sMaterialId;
    public String sMaterialType;
    public String sChannel;
    public UserId tId;
}
