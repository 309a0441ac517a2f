/*
 * Holds the feedback form's values and turns them into the string map sent as form parameters.
 */
package com.ai.fly.base.bean;

import java.util.HashMap;
import java.util.Map;

/** The form fields of a feedback submission (PHP Index/feedBack). */
public class FeedbackRequestParams {
    /**
     * Plain public fields that the caller fills before calling getParams.
     */
    public int appId;
    public String appName;
    public String appVer;
    public int from;
    public int problemType;
    public String content;
    public String materialId;
    public String userId;
    public String deviceId;
    public String phone;
    public String osVer;
    public String deviceModel;
    public String screen;
    public String language;
    public String image;
    public String logUrl;

    /** The fields as form parameters; unset ones are sent empty. */
    public Map<String, String> getParams() {
        // A new map on each call, holding all sixteen keys, so the server gets every field.
        Map<String, String> map = new HashMap<>();
        // Numbers go as decimal text, so an unset appId, from or problemType is sent as "0".
        map.put("appId", String.valueOf(appId));
        map.put("appName", orEmpty(appName));
        map.put("appVer", orEmpty(appVer));
        map.put("from", String.valueOf(from));
        map.put("problemType", String.valueOf(problemType));
        map.put("content", orEmpty(content));
        map.put("materialId", orEmpty(materialId));
        map.put("userId", orEmpty(userId));
        map.put("deviceId", orEmpty(deviceId));
        map.put("phone", orEmpty(phone));
        map.put("osVer", orEmpty(osVer));
        map.put("deviceModel", orEmpty(deviceModel));
        map.put("screen", orEmpty(screen));
        map.put("language", orEmpty(language));
        map.put("image", orEmpty(image));
        map.put("logUrl", orEmpty(logUrl));
        return map;
    }

    private static String orEmpty(String s) {
        // Null strings become empty, so no value in the map is null.
        return s == null ? "" : s;
    }
}
