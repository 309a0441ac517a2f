/*
 * Answers the axis lookup for WallpaperService; each call builds a new WallpaperServiceImpl.
 */
package com.ai.wallpaper;

import tv.athena.core.axis.AxisProvider;

public final class WallpaperService$$AxisBinder implements AxisProvider<WallpaperService> {
    @Override
    public WallpaperService buildAxisPoint(Class<WallpaperService> serviceClass) {
        return new WallpaperServiceImpl();
    }
}
