/*
 * Gives the service lookup a new PhpStatisticsServiceImpl each time it builds a
 * PhpStatisticsService.
 */
package com.ai.fly.commopt;

import tv.athena.core.axis.AxisProvider;

public final class PhpStatisticsService$$AxisBinder implements AxisProvider<PhpStatisticsService> {
    @Override
    public PhpStatisticsService buildAxisPoint(Class<PhpStatisticsService> serviceClass) {
        return new PhpStatisticsServiceImpl();
    }
}
