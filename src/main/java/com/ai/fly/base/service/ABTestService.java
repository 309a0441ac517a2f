package com.ai.fly.base.service;

import com.ai.fly.base.bean.ABTestData;

public interface ABTestService {
    /** Fetches the current A/B settings from the server and stores them. */
    void checkAbInfoUpdate();

    ABTestData getCurAbInfo();
}
