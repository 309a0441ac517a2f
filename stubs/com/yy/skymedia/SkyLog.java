// Stand-in for the SkyMedia video engine's log hook (com.yy.skymedia.SkyLog): the engine's
// messages at or above the set level go to the app's callback.
package com.yy.skymedia;

public class SkyLog {
    public interface OnLogCallback {
        void onLog(int level, String message);
    }

    private static int level;
    private static OnLogCallback callback;

    public static void setLevel(int level) { SkyLog.level = level; }

    public static void setOnLogCallback(OnLogCallback callback) { SkyLog.callback = callback; }

    static void log(int messageLevel, String message) {
        OnLogCallback cb = callback;
        if (cb != null && messageLevel >= level) cb.onLog(messageLevel, message);
    }
}
