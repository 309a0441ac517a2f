package com.bi.basesdk.pojo;

import android.text.TextUtils;

import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.pojo.VideoInputBean;
import com.yy.bi.videoeditor.pojo.VideoOutputBean;

import java.io.Serializable;
import java.util.List;

/** A material (template) as the server lists it: what it is, where its package is, its inputs and locks. */
public class MaterialItem implements Serializable {
    public int id;
    public String biId;
    public String biName;
    /** The editor kind: local_sdk_pic, local_sdk_gif, local_sdk_video or user_sky_media. */
    public String biCateType;
    public String biSubmitName;
    public String biImg;
    public String type;
    /** The material package (zip) url. */
    public String videoSource;
    public String price;
    public String displayPrice;
    public int watermark;
    public boolean showCloseBtn;
    public List<InputBean> inputList;
    public VideoInputBean videoInput;
    public VideoOutputBean videoOutput;
    public ExtSetting extSetting;
    public List<String> previewVideos;
    public MaterialLockRequiredInfo biRequiredExt;
    public int biRequired;
    /** 1 = the sky-media engine. */
    public int sdkEngine;
    public boolean autoPostVideo;
    /** Per mille of the made videos that are posted to the moments on their own. */
    public int postVideoRate;
    /** The id of the pay item that removes this material's watermark. */
    public String waterPayBiId;

    public static class ExtSetting implements Serializable {
        public int testMaterial;

        public int getTestMaterial() {
            return testMaterial;
        }
    }

    public String getVideoSource() {
        return videoSource;
    }

    public String getPreviewImgUrl() {
        return biImg;
    }

    public String getPreviewVideo() {
        return previewVideos == null || previewVideos.isEmpty() ? null : previewVideos.get(0);
    }

    public String resourceURL() {
        return videoSource;
    }

    public String getBiIdOrMateriaId() {
        return TextUtils.isEmpty(biId) ? String.valueOf(id) : biId;
    }

    public String getWaterPayBiId() {
        return waterPayBiId;
    }
}
