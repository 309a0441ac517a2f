package com.ai.fly.base.wup.VF;

/** A push message's status (received, shown, clicked) on a platform. */
public class PushStatusReq {
    public int eType;
    public int iPlatform;
    public long lMessageId;
}
