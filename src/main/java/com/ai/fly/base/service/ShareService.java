package com.ai.fly.base.service;

import androidx.annotation.Nullable;

import com.ai.fly.base.bean.WhatsAppShareListener;

import java.util.List;

public interface ShareService {
    /** Remembers the share target the user just used ("WhatsApp", "Tiktok", ...). */
    void saveShareList(String item);

    /** The share targets to offer, most recently used first; the caller may change the list. */
    List<String> getShareList(@Nullable String current);

    void registerWhatsAppShareListener(WhatsAppShareListener listener);

    void unRegisterWhatsAppShareListener(WhatsAppShareListener listener);
}
