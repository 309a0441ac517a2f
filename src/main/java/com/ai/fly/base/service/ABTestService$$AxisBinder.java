/*
 * Supplies the service registry with a new ABTestServiceImpl whenever an ABTestService instance is
 * requested.
 */
package com.ai.fly.base.service;

import tv.athena.core.axis.AxisProvider;

public final class ABTestService$$AxisBinder implements AxisProvider<ABTestService> {
    @Override
    public ABTestService buildAxisPoint(Class<ABTestService> serviceClass) {
        return new ABTestServiceImpl();
    }
}
