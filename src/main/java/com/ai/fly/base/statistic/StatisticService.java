package com.ai.fly.base.statistic;

import bireport.BiReportService;

/** The app's statistics destination, reached through Axis.getService. */
public interface StatisticService extends BiReportService {
}
