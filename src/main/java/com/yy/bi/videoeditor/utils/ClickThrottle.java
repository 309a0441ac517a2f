package com.yy.bi.videoeditor.utils;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Drops repeated clicks; also the editor's md5 name helper. */
public class ClickThrottle {
    private static long lastClickTime;
    /** The camera recorder's record mode; 0 is its normal (encode while recording) mode. */
    private static final int RECORD_MODE = 0;

    public static int getRecordMode() {
        return RECORD_MODE;
    }

    /** True when the previous click was less than interval ms ago (the click is then dropped). */
    public static synchronized boolean isFastClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Now in ms, to name an output file. */
    public static long timeStamp() {
        return System.currentTimeMillis();
    }

    /** The md5 of the text in lower-case hex, used to name files derived from a path. */
    public static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
