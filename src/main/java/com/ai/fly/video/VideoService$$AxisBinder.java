/*
 * Provides VideoService to Axis: each buildAxisPoint call creates a new VideoServiceImpl.
 */
package com.ai.fly.video;

import tv.athena.core.axis.AxisProvider;

public final class VideoService$$AxisBinder implements AxisProvider<VideoService> {
    @Override
    public VideoService buildAxisPoint(Class<VideoService> serviceClass) {
        return new VideoServiceImpl();
    }
}
