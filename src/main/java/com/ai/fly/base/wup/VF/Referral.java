package com.ai.fly.base.wup.VF;

/** How often an operation ad was shared. */
public class Referral {
    public int iShareNum;
}
