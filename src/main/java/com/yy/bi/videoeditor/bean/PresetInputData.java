package com.yy.bi.videoeditor.bean;

import java.io.Serializable;

/** Content another app sent to us (text, image or video path), put into the first input. */
public class PresetInputData implements Serializable {
    public String data;
}
