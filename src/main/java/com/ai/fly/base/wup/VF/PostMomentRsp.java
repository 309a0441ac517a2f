package com.ai.fly.base.wup.VF;

/** The answer to posting a moment: the server's message. */
public class PostMomentRsp {
    public String sMsg;
}
