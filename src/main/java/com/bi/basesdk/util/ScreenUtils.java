/*
 * A singleton whose getters read the display metrics of Resources.getSystem() on every call, with
 * nothing cached and no activity context used.
 */
package com.bi.basesdk.util;

import android.content.res.Resources;

/** The screen size in pixels, in the current orientation. */
public final class ScreenUtils {

    private static final ScreenUtils INSTANCE = new ScreenUtils();

    private ScreenUtils() {
    }

    public static ScreenUtils getInstance() {
        return INSTANCE;
    }

    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
