package com.ai.fly.base.statistic;

import java.util.Map;

import bireport.BiReporter;

/** Hands each statistics event to the BI reporter. */
public class StatisticServiceImpl implements StatisticService {
    @Override
    public void onEvent(String eventId, String label, Map<String, String> params) {
        BiReporter.getInstance().onEvent(eventId, label, params);
    }
}
