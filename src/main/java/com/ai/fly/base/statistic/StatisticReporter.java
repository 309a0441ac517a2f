package com.ai.fly.base.statistic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import tv.athena.core.axis.Axis;

/** Sends statistics events to the registered StatisticService; with none registered they are dropped. */
public final class StatisticReporter {

    private static final StatisticReporter INSTANCE = new StatisticReporter();

    private StatisticReporter() {
    }

    public static StatisticReporter getInstance() {
        return INSTANCE;
    }

    /** params is a StatisticParams.build string; text that is not such a string is sent as the label. */
    public void reportEvent(Context context, String eventId, String params) {
        HashMap<String, String> map = new HashMap<>();
        String label = "";
        if (params != null) {
            try {
                JSONObject json = new JSONObject(params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                label = params;
            }
        }
        onEvent(eventId, label, map);
    }

    public void onEvent(String eventId, String label, HashMap<String, String> params) {
        StatisticService service = Axis.Companion.getService(StatisticService.class);
        if (service != null) {
            service.onEvent(eventId, label, params);
        }
    }
}
