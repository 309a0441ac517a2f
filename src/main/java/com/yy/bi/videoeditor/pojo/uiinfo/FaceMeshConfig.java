package com.yy.bi.videoeditor.pojo.uiinfo;

/** The avatar an effect builds from the user's face. */
public class FaceMeshConfig {
    public String avatarImagePath;
    public String avatarModelPath;
    public String avatarOutputFile;
}
