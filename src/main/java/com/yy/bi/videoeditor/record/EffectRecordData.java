/*
 * Carries an effect recording's progress as a Serializable value set and read through plain
 * accessors: a current index, a state number, the slot being re-recorded, per-slot durations and
 * lists of file paths. state holds a RecordState ordinal, which RecordState.fromValue turns back
 * into NONE when the number is unknown. None of the setters checks that the lists agree in size
 * with each other or with durationList.
 */
package com.yy.bi.videoeditor.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What the effect recorder has recorded so far: one entry per camera slot. */
public class EffectRecordData implements Serializable {
    private int index;
    private int state;
    /** The one slot being re-recorded, or -1 for a full recording. */
    private int replaceIndex = -1;
    /**
     * Stored as a primitive array; the List overload of setDurationList converts into it.
     */
    private float[] durationList;
    private ArrayList<String> videoList;
    private ArrayList<String> shadowList;
    private ArrayList<String> firstFrameList;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getReplaceIndex() {
        return replaceIndex;
    }

    public void setReplaceIndex(int replaceIndex) {
        this.replaceIndex = replaceIndex;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show up here.
     */
    public float[] getDurationList() {
        return durationList;
    }

    public void setDurationList(float[] durationList) {
        this.durationList = durationList;
    }

    /**
     * A null list clears the durations. Otherwise each Float is unboxed into a new array of the
     * same length, so [1.5, 2.0] becomes {1.5f, 2.0f}. A null element throws NullPointerException
     * while unboxing.
     */
    public void setDurationList(List<Float> durations) {
        if (durations == null) {
            durationList = null;
            return;
        }
        durationList = new float[durations.size()];
        for (int i = 0; i < durationList.length; i++) durationList[i] = durations.get(i);
    }

    public ArrayList<String> getVideoList() {
        return videoList;
    }

    public void setVideoList(ArrayList<String> videoList) {
        this.videoList = videoList;
    }

    public ArrayList<String> getShadowList() {
        return shadowList;
    }

    public void setShadowList(ArrayList<String> shadowList) {
        this.shadowList = shadowList;
    }

    public ArrayList<String> getFirstFrameList() {
        return firstFrameList;
    }

    public void setFirstFrameList(ArrayList<String> firstFrameList) {
        this.firstFrameList = firstFrameList;
    }
}
