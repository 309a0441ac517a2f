/*
 * Holds the settings of one input slot as public fields that other code fills and reads, plus the
 * slot's AI tasks. Each task pairs a server input config with a server output config, either of
 * which may be null.
 */
package com.yy.bi.videoeditor.pojo;

import java.io.Serializable;
import java.util.List;

/** One slot of a multi-image or multi-video input. */
public class InputMultiBean implements Serializable {
    public String path;
    public String mask;
    public String comic;
    public String cartoon;
    public String selectDataJson;
    public String autoScaleType;
    public int width;
    public int height;
    public int maxLength;
    public int aspectRatioType;
    public int needAds;
    public int numLock;
    public boolean autoScaleFit;
    public boolean needFace;
    public boolean needSegmentMask;
    public List<AITask> aiTasks;

    public boolean isNeedFaceDetection() {
        return needFace;
    }

    /**
     * Gives the same answer as isNeedFaceDetection(), since both read needFace.
     */
    public boolean needFaceDetect() {
        return needFace;
    }

    public static class AITask implements Serializable {
        public InputBean.ServerInputCfg serverInputCfg;
        public InputBean.ServerOutputCfg serverOutputCfg;

        /**
         * Builds a new task whose configs come from each config's own copy(), and keeps a null
         * config null rather than failing on it.
         */
        public AITask copy() {
            AITask copy = new AITask();
            copy.serverInputCfg = serverInputCfg == null ? null : serverInputCfg.copy();
            copy.serverOutputCfg = serverOutputCfg == null ? null : serverOutputCfg.copy();
            return copy;
        }
    }
}
