package com.bi.minivideo.main.camera.record.capturebutton;

/** How the capture button records: a click starts and stops, a long press records while held. */
public enum ClickModel {
    CLICK,
    LONG_PRESS
}
