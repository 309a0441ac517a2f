/*
 * Keeps the share targets the user picked, latest first, as one newline-joined preference string,
 * and orders the fixed channel list by it. It also holds the registered WhatsApp share listeners.
 */
package com.ai.fly.base.service;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ai.fly.base.bean.WhatsAppShareListener;
import com.dralavo.commonutil.util.SpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.athena.annotation.ServiceRegister;

/** The share targets of the result screens, the most recently used first (kept in SpUtil). */
@ServiceRegister(serviceInterface = ShareService.class)
public class ShareServiceImpl implements ShareService {
    /**
     * The offered channels in their fallback order; getShareList returns only these.
     */
    static final List<String> CHANNELS = Arrays.asList("WhatsApp", "Facebook", "Instagram", "Messenger", "Tiktok", "Other");
    private static final String KEY_RECENT = "share_list_recent";

    /**
     * Copy-on-write, so listeners can be added or removed while the list is being iterated.
     */
    final List<WhatsAppShareListener> whatsAppShareListeners = new CopyOnWriteArrayList<>();

    private List<String> recent() {
        String saved = SpUtil.getString(KEY_RECENT, "");
        // A fresh mutable list on every call; an empty preference gives an empty list.
        return TextUtils.isEmpty(saved) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split("\n")));
    }

    @Override
    public void saveShareList(String item) {
        List<String> recent = recent();
        // Removing before inserting keeps each target once: saving WhatsApp to [Facebook,
        // WhatsApp] stores [WhatsApp, Facebook].
        recent.remove(item);
        recent.add(0, item);
        SpUtil.putString(KEY_RECENT, TextUtils.join("\n", recent));
    }

    /** {@code current}, when a channel, comes first; then the used channels, latest first; then the others. */
    @Override
    public List<String> getShareList(@Nullable String current) {
        List<String> list = new ArrayList<>();
        // A null or unknown current is not added.
        if (CHANNELS.contains(current)) {
            list.add(current);
        }
        // Example: current Tiktok with recent [WhatsApp, Tiktok] gives Tiktok, WhatsApp, Facebook,
        // Instagram, Messenger, Other.
        for (String item : recent()) {
            if (CHANNELS.contains(item) && !list.contains(item)) list.add(item);
        }
        for (String item : CHANNELS) {
            if (!list.contains(item)) list.add(item);
        }
        return list;
    }

    @Override
    public void registerWhatsAppShareListener(WhatsAppShareListener listener) {
        whatsAppShareListeners.add(listener);
    }

    @Override
    public void unRegisterWhatsAppShareListener(WhatsAppShareListener listener) {
        whatsAppShareListeners.remove(listener);
    }
}
