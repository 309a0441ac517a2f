// Stand-in for the SkyMedia video engine (com.yy.skymedia): the OrangeFilter side of an Orange
// effect, which keeps the face data and avatar files the app gives it.
package com.yy.skymedia;

public class SkyOFWrapper {
    public static class AvatarInfo {
        public String imagePath, modelPath, outputFilePath;
    }

    AvatarInfo avatarInfo;

    public void setAvatarInfo(AvatarInfo avatarInfo) { this.avatarInfo = avatarInfo; }
}
