package com.ai.fly.base.wup.VF;

/** Posts a made video as a moment: its uploaded video and cover, the material and music it was made with. */
public class PostMomentReq {
    public String sMaterialId;
    public String sMaterialType;
    public int iSource;
    public VideoBase tVideo;
    public MusicInfo tMusic;
    public MaterialInfo tMaterial;
}
