package com.bi.minivideo.main.camera.edit.model;

import androidx.databinding.ObservableBoolean;

/** An effect as the camera lists it: whether it is the chosen one, and whether its intensity can be set. */
public class LocalEffectItem {
    private final EffectItem info;
    public final boolean intensitySetEnabled;
    public final ObservableBoolean isChecked = new ObservableBoolean();

    public LocalEffectItem(EffectItem info, boolean intensitySetEnabled) {
        this.info = info;
        this.intensitySetEnabled = intensitySetEnabled;
    }

    public EffectItem getInfo() {
        return info;
    }
}
