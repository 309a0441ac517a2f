package com.bi.minivideo.main.camera.record.model;

import com.bi.minivideo.main.camera.record.capturebutton.ClickModel;

/** The camera-recording screen's state while one segment is recorded. */
public class RecordModel {
    /** Count-down before capture: 0 off, 3 or another positive number of seconds. */
    public int mCaptureReadyMode;
    public int mCountDownTime;
    public int mCaptureMaxTimeMode;
    public boolean isFlashOn;
    /** 1: the front camera. */
    public int isFacing;
    public boolean isShadow;
    public long mMusicId;
    public float mSpeed = 1f;
    public ClickModel mClickModel = ClickModel.CLICK;
}
