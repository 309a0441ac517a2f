package com.ai.fly.base.wup.VF;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/** One item of the video feed: a video (iWrapType 0), an operation ad (1) or a platform ad (2). */
public class MomentWrap implements MultiItemEntity {
    public long lMomId;
    public long lUid;
    public int iWrapType;
    public int iShareNum;
    public VideoBase tVideo;
    public OperAd tOperAd;
    public PlatAd tPlatAd;

    @Override
    public int getItemType() {
        return iWrapType;
    }
}
