package com.ai.fly.base.bean;

import androidx.annotation.NonNull;

/** Told whether a share the app started (request code, platform such as "WA") went through. */
public interface WhatsAppShareListener {
    void onShareSuccess(int request, @NonNull String platform);

    void onShareFail(int request, @NonNull String platform);
}
