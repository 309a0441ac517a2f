package com.ai.fly.base.wup.VF;

/** One browsed video. */
public class VideoBrowseInfo {
    public long lMomId;
}
