package com.ai.fly.base.statistic;

import tv.athena.core.axis.AxisProvider;

public final class StatisticService$$AxisBinder implements AxisProvider<StatisticService> {
    @Override
    public StatisticService buildAxisPoint(Class<StatisticService> serviceClass) {
        return new StatisticServiceImpl();
    }
}
