/*
 * Describes one user input slot of a template as parsed from JSON, plus selectData for the user's
 * pick at run time. Helpers answer questions about the slot: whether it needs face detection, and
 * whether the slot or any multiPath entry is gated by an ad or a number lock. Others give the
 * image extension to write and the lyric and segment file paths, resolved against a resource
 * folder. clone copies camera slots deeply but shares the other lists. The nested server configs
 * have their own copy methods, which copy their param lists one level deep.
 */
package com.yy.bi.videoeditor.pojo;

import android.text.TextUtils;

import com.yy.bi.videoeditor.bean.VideoEditOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One user input of a template, read by Gson from the template's JSON. selectData holds what the
 * user picked (kept only at run time).
 */
public class InputBean implements Serializable, Cloneable {
    public String type;
    public String id;
    public String title;
    public String tips;
    public String path;
    public String uiinfoPath;
    public String mask;
    public String maskBg;
    public String photoTipsUrl;
    public String stringType;
    public String randomTextFromFile;
    public String fontName;
    public String fontPath;
    public String selectDataJson;
    public String segmentRelativePath;
    public String hair;
    public String sky;
    public String clothes;
    public String comic;
    public String cartoon;
    public String serverStyle;
    public String serverPath;
    public String serverAiType;

    public int width;
    public int height;
    public int maxLength;
    public int multiline;
    public int autoWrapLength;
    public int aspectRatioType;
    public int useThirdAvatar;
    public int minPathCount;
    /** 1: the user watches an ad before using this input. */
    public int needAds;
    /** Greater than 0: the input is locked behind a number lock. */
    public int numLock;

    public boolean ignoreValid;
    public boolean needFace;
    public boolean needSegmentMask;
    public boolean needCatDogMask;
    public boolean autoSegmenting;

    /**
     * Transient, so Java serialization skips it and a deserialized bean comes back with null
     * selectData; Gson also skips transient fields by default.
     */
    public transient Object selectData;

    public SequenceFrameCfg sequenceFrameCfg;
    public List<String> keys;
    public List<Dropdown> dropdown;
    public List<InputMultiBean> multiPath;
    public List<CameraInfo> multiCameraInfo;
    public List<ImageEffect> imageEffect;
    public List<InputMultiBean.AITask> aiTasks;
    public ServerInputCfg serverInputCfg;
    public ServerOutputCfg serverOutputCfg;

    public List<InputMultiBean> getMultiPath() {
        return multiPath;
    }

    public boolean isNeedFaceDetection() {
        return needFace;
    }

    /**
     * Gives the same answer as isNeedFaceDetection; both read needFace.
     */
    public boolean needFaceDetect() {
        return needFace;
    }

    public boolean needShowAd() {
        // Only exactly 1 counts; 0, 2 or any other value means no ad.
        return needAds == 1;
    }

    public boolean multiPathShowAd() {
        // True when at least one non-null multiPath entry has needAds equal to 1; a null list or
        // null entries give false.
        if (multiPath != null) {
            for (InputMultiBean bean : multiPath) {
                if (bean != null && bean.needAds == 1) return true;
            }
        }
        return false;
    }

    public boolean haveNumLock() {
        return numLock > 0;
    }

    public boolean multiPathNumLock() {
        // Any non-null entry with numLock above 0, for example 3, makes this true, even when the
        // input's own numLock is 0.
        if (multiPath != null) {
            for (InputMultiBean bean : multiPath) {
                if (bean != null && bean.numLock > 0) return true;
            }
        }
        return false;
    }

    /** ".png" when the template path is a png, else ".jpg". */
    public String pathExtension() {
        // The check ignores case: "a/B.PNG" gives ".png", while a null path, "x.jpeg" or "x.webp"
        // gives ".jpg".
        return path != null && path.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
    }

    /** The lyric file beside the music file: same name with ".lrc". */
    public String getMusicLyric(String resDir) {
        String music = VideoEditOptions.getResAbsolutePath(resDir, path);
        // When getResAbsolutePath returns null there is no lyric path either.
        if (music == null) return null;
        int dot = music.lastIndexOf('.');
        int slash = music.lastIndexOf('/');
        // A dot counts only after the last slash, so "res/v1.2/song" gives "res/v1.2/song.lrc"
        // instead of cutting inside the folder name, and "res/song.mp3" gives "res/song.lrc".
        return (dot > slash ? music.substring(0, dot) : music) + ".lrc";
    }

    public String getMusicSegmentFilePath(String resDir) {
        // A null or empty segmentRelativePath gives null without resolving anything.
        if (TextUtils.isEmpty(segmentRelativePath)) return null;
        return VideoEditOptions.getResAbsolutePath(resDir, segmentRelativePath);
    }

    /** Copies the camera list too, so a slot edited on the copy leaves this bean as it was. */
    @Override
    public InputBean clone() {
        try {
            // super.clone copies fields shallowly, so multiPath, keys, dropdown, imageEffect,
            // aiTasks, the server configs and selectData stay shared with this bean.
            InputBean copy = (InputBean) super.clone();
            if (multiCameraInfo != null) {
                copy.multiCameraInfo = new ArrayList<>();
                for (CameraInfo info : multiCameraInfo) {
                    // Null entries are kept as null at the same index, so slot positions match the
                    // original list.
                    copy.multiCameraInfo.add(info == null ? null : info.clone());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public static class Dropdown implements Serializable {
        public String name;
        public String uiinfoPath;
        public String videoPath;
        public String path;
    }

    /** One slot of an "open_camera" input. */
    public static class CameraInfo implements Serializable, Cloneable {
        public String outputPath;
        public String effectPath;
        public String backgroundMusic;
        public boolean needAlpha;
        public boolean enableShadow;
        /**
         * Gson builds the object through its no-argument constructor, so a slot whose JSON omits
         * these keys keeps the front camera on and a speed of 1.
         */
        public boolean frontCamera = true;
        public boolean switchCamera;
        public int outputWidth;
        public int outputHeight;
        public int countDown;
        public float recordDuration;
        public float speed = 1f;

        /** A slot whose output is a video (mp4 or gif) records a clip, other slots take a photo. */
        public boolean isTakeVideo() {
            // A missing outputPath counts as video, and case is ignored: "out.MP4" and "a.gif"
            // record a clip, while "out.png" takes a photo.
            if (outputPath == null) return true;
            String lower = outputPath.toLowerCase();
            return lower.endsWith(".mp4") || lower.endsWith(".gif");
        }

        @Override
        public CameraInfo clone() {
            try {
                // A shallow copy is enough here because every field is a String or a primitive.
                return (CameraInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class ImageEffect implements Serializable {
        public String imagePath;
        public String effectPath;
        public String locusKeyframe;
        public String backgroundPath;
    }

    public static class ServerInputCfg implements Serializable {
        public List<Param> params;

        public ServerInputCfg copy() {
            ServerInputCfg copy = new ServerInputCfg();
            // A null params list stays null in the copy rather than becoming an empty list.
            if (params != null) {
                copy.params = new ArrayList<>();
                // Each Param is cloned shallowly, so its nested serverInputCfg is shared with the
                // original Param.
                for (Param p : params) copy.params.add(p.copy());
            }
            return copy;
        }

        public static class Param implements Serializable, Cloneable {
            public String name;
            /** "text" or "file". */
            public String type;
            public String content;
            public String localPath;
            public String remoteUrl;
            public String serverAiType;
            public ServerInputCfg serverInputCfg;
            public boolean hadLoaded;
            public String inputFilePath;
            public long inputFileSize;
            public String inputFileMD5;

            public boolean isTextType() {
                // The check ignores case, so "TEXT" counts, and a null type gives false.
                return "text".equalsIgnoreCase(type);
            }

            public boolean isFileType() {
                return "file".equalsIgnoreCase(type);
            }

            Param copy() {
                try {
                    return (Param) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static class ServerOutputCfg implements Serializable {
        public List<Param> params;

        public ServerOutputCfg copy() {
            ServerOutputCfg copy = new ServerOutputCfg();
            if (params != null) {
                copy.params = new ArrayList<>();
                // Each Param is cloned shallowly, so its keys list is shared with the original
                // Param.
                for (Param p : params) copy.params.add(p.copy());
            }
            return copy;
        }

        public static class Param implements Serializable, Cloneable {
            public String name;
            /** "text" or "file". */
            public String type;
            public String content;
            public String remoteUrl;
            public String localPath;
            public String localPathCopy;
            public String effectPath;
            public List<String> keys;
            public int multiline;
            public int autoWrapLength;

            public boolean isTextType() {
                return "text".equalsIgnoreCase(type);
            }

            public boolean isFileType() {
                // The check ignores case, so "File" counts, and a null type gives false.
                return "file".equalsIgnoreCase(type);
            }

            Param copy() {
                try {
                    return (Param) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
