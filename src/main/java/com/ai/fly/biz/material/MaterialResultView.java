package com.ai.fly.biz.material;

/**
 * A material page's result view: what the result page's share row and wallpaper button ask of it.
 * A page that can not share a way keeps the default (nothing shared, not a gray share).
 */
public interface MaterialResultView {
    /** Each returns true for a gray share (the app to share to is missing and only a hint was shown). */
    default boolean shareToFacebook() {
        return false;
    }

    default boolean shareToInstagram() {
        return false;
    }

    default boolean shareToMessenger() {
        return false;
    }

    default boolean shareToTiktok() {
        return false;
    }

    default boolean shareToWhatsApp() {
        return false;
    }

    default void shareToOther() {
    }

    default void setLiveWallpaper() {
    }
}
