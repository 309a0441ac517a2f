package com.ai.fly.base.statistic;

import org.json.JSONException;
import org.json.JSONObject;

/** Event parameters packed into one string, as StatisticReporter.reportEvent takes them. */
public final class StatisticParams {

    private StatisticParams() {
    }

    /** Key, value, key, value...: a JSON object; a null value is left out, an odd last key too. */
    public static String build(String... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i] != null && keyValues[i + 1] != null) {
                try {
                    json.put(keyValues[i], keyValues[i + 1]);
                } catch (JSONException ignored) {
                }
            }
        }
        return json.toString();
    }
}
