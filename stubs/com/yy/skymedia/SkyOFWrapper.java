// Stand-in for the SkyMedia video engine (com.yy.skymedia): the OrangeFilter side of an Orange
// effect, which keeps the face data and avatar files the app gives it.
package com.yy.skymedia;

import com.venus.Venus;

public class SkyOFWrapper {
    public static class AvatarInfo {
        public String imagePath, modelPath, outputFilePath;
    }

    AvatarInfo avatarInfo;
    Venus.VN_FaceFrameDataArr faceFrameData;

    public void setFaceFrameDataArray(Venus.VN_FaceFrameDataArr faceFrameData) { this.faceFrameData = faceFrameData; }

    public void setAvatarInfo(AvatarInfo avatarInfo) { this.avatarInfo = avatarInfo; }
}
