package com.ai.fly.base.wup.VF;

/** Asks which languages the video feed is offered in. */
public class MultiLangReq {
}
