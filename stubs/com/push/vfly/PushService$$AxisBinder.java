// Stand-in binder for the push module (see PushServiceImpl).
package com.push.vfly;

import tv.athena.core.axis.AxisProvider;

public final class PushService$$AxisBinder implements AxisProvider<PushService> {
    @Override
    public PushService buildAxisPoint(Class<PushService> serviceClass) {
        return new PushServiceImpl();
    }
}
