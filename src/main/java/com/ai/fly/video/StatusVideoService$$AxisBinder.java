package com.ai.fly.video;

import tv.athena.core.axis.AxisProvider;

public final class StatusVideoService$$AxisBinder implements AxisProvider<StatusVideoService> {
    @Override
    public StatusVideoService buildAxisPoint(Class<StatusVideoService> serviceClass) {
        return new StatusVideoServiceImpl();
    }
}
