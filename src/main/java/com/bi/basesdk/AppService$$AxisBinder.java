/*
 * Answers the axis lookup for AppService; each call builds a new AppServiceImpl.
 */
package com.bi.basesdk;

import tv.athena.core.axis.AxisProvider;

public final class AppService$$AxisBinder implements AxisProvider<AppService> {
    @Override
    public AppService buildAxisPoint(Class<AppService> serviceClass) {
        return new AppServiceImpl();
    }
}
