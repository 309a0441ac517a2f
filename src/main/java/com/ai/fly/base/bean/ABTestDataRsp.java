package com.ai.fly.base.bean;

/** The PHP API's answer to vfly/ckAbInfo: the experiment groups this device is in. */
public class ABTestDataRsp extends BasicRestResponse {
    private ABTestData data;

    public ABTestData getData() {
        return data;
    }
}
