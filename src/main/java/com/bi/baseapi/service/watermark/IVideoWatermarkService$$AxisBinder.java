/*
 * Answers the axis lookup for IVideoWatermarkService; each call builds a new
 * VideoWatermarkServiceImpl with its own listeners and state.
 */
package com.bi.baseapi.service.watermark;

import tv.athena.core.axis.AxisProvider;

public final class IVideoWatermarkService$$AxisBinder implements AxisProvider<IVideoWatermarkService> {
    @Override
    public IVideoWatermarkService buildAxisPoint(Class<IVideoWatermarkService> serviceClass) {
        return new VideoWatermarkServiceImpl();
    }
}
