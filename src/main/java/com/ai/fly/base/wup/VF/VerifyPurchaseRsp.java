package com.ai.fly.base.wup.VF;

/** Whether the purchase is valid and paid. */
public class VerifyPurchaseRsp {
    public boolean bValid;
}
