package com.ai.fly.base.service;

public interface IndiaCheckService {
    /** True when AdMob ads must not be loaded for this user. */
    boolean admobAdLoadDisable();
}
