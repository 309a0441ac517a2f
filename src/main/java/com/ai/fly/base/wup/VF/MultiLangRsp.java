package com.ai.fly.base.wup.VF;

/** The languages the video feed is offered in. */
public class MultiLangRsp {
}
