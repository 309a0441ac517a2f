/*
 * Holds one material's editor settings as a Serializable bean of public fields, and resolves file
 * names against its folders. getResAbsolutePath(relativePath) and getFontPath both pass to the
 * static join, one with inputResourcePath and the other with fontResourcePath.
 */
package com.yy.bi.videoeditor.bean;

import android.view.View;

import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.pojo.VideoInputBean;
import com.yy.bi.videoeditor.pojo.VideoOutputBean;

import java.io.Serializable;
import java.util.List;

/** What the template editor needs to open one material: its folder, inputs and output. */
public class VideoEditOptions implements Serializable {
    public String materialId;
    public String materialName;
    public String materialUrl;
    public String patternId;
    public String coverUrl;
    public String inputResourcePath;
    public String fontResourcePath;
    /** A folder, ending with a separator. */
    public String outputVideoPath;
    public List<InputBean> inputBeanList;
    public VideoInputBean videoInputBean;
    public VideoOutputBean videoOutputBean;
    public PresetInputData presetInputData;
    public boolean isAutoPlay;
    public boolean isTestMaterial;
    public boolean isShowWaterMaterBtn;
    public boolean needProWaterMark;
    public boolean isUseSoftwareEncoder;
    /**
     * A boxed Boolean, so it can also be null besides true or false.
     */
    public Boolean disableControlButtons;
    public int showProEditEntry;
    public int showCloseBtnDelay;
    /**
     * transient because a click listener is not part of the serialized form; after deserialization
     * it is null and has to be set again.
     */
    public transient View.OnClickListener watermarkBtnListener;

    public void setInputBeanList(List<InputBean> inputBeanList) {
        this.inputBeanList = inputBeanList;
    }

    public String getResAbsolutePath(String relativePath) {
        return getResAbsolutePath(inputResourcePath, relativePath);
    }

    public String getFontPath(String fontName) {
        return getResAbsolutePath(fontResourcePath, fontName);
    }

    /** Joins a folder and a path inside it with exactly one "/"; null when the path is null. */
    public static String getResAbsolutePath(String dir, String relativePath) {
        if (relativePath == null) return null;
        // A null or empty folder returns the path unchanged, e.g. ("", "a.png") gives "a.png".
        if (dir == null || dir.isEmpty()) return relativePath;
        boolean dirSlash = dir.endsWith("/");
        boolean relSlash = relativePath.startsWith("/");
        // With a slash on both sides, one is dropped, e.g. ("res/", "/a.png") gives "res/a.png".
        // With a slash on one side only, the strings join as they are, and with none, "/" is put
        // between, e.g. ("res", "a.png") gives "res/a.png".
        if (dirSlash && relSlash) return dir + relativePath.substring(1);
        if (dirSlash || relSlash) return dir + relativePath;
        return dir + "/" + relativePath;
    }
}
