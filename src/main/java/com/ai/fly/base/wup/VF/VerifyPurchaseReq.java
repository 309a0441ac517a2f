package com.ai.fly.base.wup.VF;

/** A store purchase to verify. */
public class VerifyPurchaseReq {
    public UserId tId;
    public String sProductId;
    public String sPurchaseToken;
}
