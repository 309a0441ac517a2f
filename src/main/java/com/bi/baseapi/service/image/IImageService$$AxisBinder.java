/*
 * Answers the axis lookup for IImageService; each call builds a new ImageServiceImpl.
 */
package com.bi.baseapi.service.image;

import tv.athena.core.axis.AxisProvider;

public final class IImageService$$AxisBinder implements AxisProvider<IImageService> {
    @Override
    public IImageService buildAxisPoint(Class<IImageService> serviceClass) {
        return new ImageServiceImpl();
    }
}
